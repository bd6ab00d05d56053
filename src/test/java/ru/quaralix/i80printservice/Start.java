package ru.quaralix.i80printservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (README): builds MainActivity, creates the PrintService it
 * starts, sends the broadcasts that -Dsend lists and prints each answer; the paper is left at
 * target/paper.png. Not part of the test run.
 * <p>-Dsend: broadcasts separated by ';', each ACTION or ACTION=value; the value is the
 * print_string text (\n for a new line), or for PRINT_BITMAP the path of an image file.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		File paper = new File(System.getProperty("k21.paper", "target/paper.png"));
		paper.delete();
		AppHost host = new AppHost();
		try {
			say("MainActivity finished: " + host.activity.isFinishing() + "; PrintService created, receiver for "
					+ AppHost.ACTION + "* registered: " + shadowOf(host.app).hasReceiverForIntent(new Intent(AppHost.ACTION + "TEST")));
			for (String entry : System.getProperty("send", "").split(";")) {
				if (entry.trim().isEmpty()) {
					continue;
				}
				String[] kv = entry.trim().split("=", 2);
				Object value = null;
				if (kv.length > 1 && kv[0].equals("PRINT_BITMAP")) {
					value = Files.readAllBytes(new File(kv[1]).toPath());
				} else if (kv.length > 1) {
					value = kv[1].replace("\\n", "\n");
				}
				int before = host.answers.size();
				host.send(kv[0], value instanceof byte[] ? "print_bitmap" : "print_string", value);
				say("sent " + kv[0] + (host.answers.size() > before
						? ", answer " + host.answers.subList(before, host.answers.size()) : ", no answer"));
			}
		} finally {
			host.close();
		}
		say("paper: " + (paper.isFile() ? paper.getAbsolutePath() : "nothing printed"));
	}

	private static void say(String s) {
		System.out.println("[start] " + s);
	}
}
