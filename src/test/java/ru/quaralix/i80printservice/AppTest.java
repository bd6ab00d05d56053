package ru.quaralix.i80printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evretec.smartposapi.printer.Printer2;

import java.util.Arrays;
import java.util.Collections;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The print service's jobs, through the app as Android joins it, printing on the K21 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private AppHost host;

	@Before
	public void start() {
		// Reset comes before the host is built, because building it already starts the service.
		K21Sim.reset();
		host = new AppHost();
	}

	@After
	public void stop() {
		// close() removes the storage directory only when this host created it.
		host.close();
		K21Sim.reset();
	}

	@Test
	public void printStringPrintsEachLine() throws Exception {
		host.send("PRINT_STRING", "print_string", "Hello\n\u041f\u0440\u0438\u0432\u0435\u0442");
		assertEquals(Arrays.asList("PRINT_STRING_ANSWER=Print_Success"), host.answers);
		// The newline makes two printed lines, which show as two inked bands with blank rows
		// between them.
		assertEquals(2, K21Sim.bands());
	}

	@Test
	public void printStringWithoutTextDoesNothing() throws Exception {
		// With a null value no extra is put, so the service gets no text: no answer and no paper.
		host.send("PRINT_STRING", null, null);
		assertEquals(Collections.emptyList(), host.answers);
		assertNull(K21Sim.paper());
	}

	@Test
	public void printBitmapPrintsTheImage() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		// An all-black 100 x 40 image inks all 100 dots of each of its 40 rows, so the first and
		// last rows are checked.
		bmp.eraseColor(0xFF000000);
		host.send("PRINT_BITMAP", "print_bitmap", Printer2.Bitmap2Bytes(bmp));
		assertEquals(Arrays.asList("PRINT_BITMAP_ANSWER=Print_Success"), host.answers);
		int[] ink = K21Sim.ink();
		assertEquals(40, ink.length);
		assertEquals(100, ink[0]);
		assertEquals(100, ink[39]);
	}

	@Test
	public void printBitmapOfNoImageDoesNothing() throws Exception {
		host.send("PRINT_BITMAP", "print_bitmap", new byte[]{1, 2, 3});
		assertEquals(Collections.emptyList(), host.answers);
		assertNull(K21Sim.paper());
	}

	@Test
	public void feedStatusAndTest() throws Exception {
		host.send("PRINT_FEED", null, null);
		assertEquals(0, K21Sim.bands());
		// The feed inks nothing but still adds at least 3 x 24 blank rows.
		assertTrue(K21Sim.ink().length >= 3 * 24);
		host.send("TEST", "print_string", "test");
		assertEquals(1, K21Sim.bands());
		host.send("GET_STATUS", null, null);
		// TEST leaves no answer, so only the feed and status answers appear.
		assertEquals(Arrays.asList("PRINT_FEED_ANSWER=Print_Success", "STATUS_ANSWER=Print_Success"), host.answers);
	}

	@Test
	public void paperOutIsAnswered() throws Exception {
		// Writes a copy of the properties with this key and points k21.props at it.
		K21Sim.set("printer.status", "paperout");
		host.send("PRINT_STRING", "print_string", "no paper");
		host.send("GET_STATUS", null, null);
		assertEquals(Arrays.asList("PRINT_STRING_ANSWER=Printer_PaperLack", "STATUS_ANSWER=Printer_PaperLack"),
				host.answers);
		assertNull(K21Sim.paper());
	}

	@Test
	public void restartThenPrint() throws Exception {
		PrintService first = host.service.get();
		host.send("RESTART_SERVICE", null, null);
		// The restart makes the service stop itself; send() then destroys it and creates a new
		// instance from the next start request.
		assertTrue(first != host.service.get());
		host.send("PRINT_STRING", "print_string", "after");
		assertEquals(Arrays.asList("PRINT_STRING_ANSWER=Print_Success"), host.answers);
		assertEquals(1, K21Sim.bands());
	}
}
