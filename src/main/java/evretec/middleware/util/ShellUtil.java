package evretec.middleware.util;

import com.evretec.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shell命令工具：把命令交给sh（root时交给su）执行，取回其输出
 */
public class ShellUtil {

	/**
	 * What a command printed.
	 */
	public static class CommandResult {
		/** What it wrote to standard output. */
		public String successMsg;
		/** What it wrote to standard error, or why it could not run. */
		public String errorMsg;
	}

	/**
	 * Runs commands in a shell, which reads them from its standard input.
	 *
	 * @param command the commands, one a line (e.g. "chmod 777 /data/x\nexit\n")
	 * @param isRoot  true to run them in the root shell (su)
	 * @return what the shell printed
	 */
	public static CommandResult execCommand(String command, boolean isRoot) {
		CommandResult r = new CommandResult();
		try {
			Process p = new ProcessBuilder(isRoot ? "su" : "sh").start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(command.getBytes(StandardCharsets.UTF_8));
				if (!command.endsWith("\n")) {
					in.write('\n');
				}
			}
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread t = new Thread(() -> copy(p.getErrorStream(), err));
			t.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(p.getInputStream(), out);
			t.join();
			p.waitFor();
			r.successMsg = out.toString("UTF-8");
			r.errorMsg = err.toString("UTF-8");
		} catch (IOException e) {
			r.errorMsg = e.toString();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			r.errorMsg = e.toString();
		}
		return r;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try {
			FileUtils.copy(in, out);
		} catch (IOException e) {
			// the shell ended
		}
	}
}
