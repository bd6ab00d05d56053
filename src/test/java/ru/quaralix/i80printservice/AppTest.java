package ru.quaralix.i80printservice;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private AppHost host;

	@Before
	public void start() {
		new File("target/paper.png").delete();
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void printStringPrintsBothLines() {
		host.send("PRINT_STRING", "print_string", "Hello\n\u041f\u0440\u0438\u0432\u0435\u0442");
		assertEquals(Arrays.asList("PRINT_STRING_ANSWER=Print_Success"), host.answers);
	}

	@Test
	public void restartThenPrint() {
		host.send("RESTART_SERVICE", null, null);
		host.send("PRINT_STRING", "print_string", "after");
		assertEquals(Arrays.asList("PRINT_STRING_ANSWER=Print_Success"), host.answers);
	}
}
