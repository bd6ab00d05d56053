package k21stub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import javax.imageio.ImageIO;

/**
 * Test helper: sets what a person does to the K21 stand-in (its properties) and reads the paper
 * it printed.
 */
public final class K21Sim {

	private static final File PAPER = new File("target/paper.png");

	private K21Sim() {
	}

	/** Sets a key of the stand-in's properties, over the default file, until reset(). */
	public static void set(String key, String value) {
		Properties p = new Properties();
		try {
			String current = System.getProperty("k21.props", "stubs/k21.properties");
			try (InputStream in = new FileInputStream(current)) {
				p.load(in);
			}
			p.setProperty(key, value);
			File f = new File("target/k21-test.properties");
			try (OutputStream out = new FileOutputStream(f)) {
				p.store(out, null);
			}
			System.setProperty("k21.props", f.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Back to the default properties, with fresh paper. */
	public static void reset() {
		System.clearProperty("k21.props");
		PAPER.delete();
	}

	/** @return the paper printed since reset(), or null when none was */
	public static BufferedImage paper() throws IOException {
		return PAPER.isFile() ? ImageIO.read(PAPER) : null;
	}

	/** @return the paper's rows from the top, as counts of black dots */
	public static int[] ink() throws IOException {
		BufferedImage p = paper();
		int[] rows = new int[p == null ? 0 : p.getHeight()];
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < p.getWidth(); x++) {
				if ((p.getRGB(x, y) & 0xFF) < 128) {
					rows[y]++;
				}
			}
		}
		return rows;
	}

	/** @return how many separate bands of inked rows the paper holds (e.g. lines of text) */
	public static int bands() throws IOException {
		int n = 0;
		boolean in = false;
		for (int r : ink()) {
			if (r > 0 && !in) {
				n++;
			}
			in = r > 0;
		}
		return n;
	}
}
