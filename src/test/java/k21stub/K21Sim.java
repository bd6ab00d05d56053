package k21stub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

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
		return bandRows().size();
	}

	/** @return the bands of inked rows, each {first row, last row + 1} */
	public static List<int[]> bandRows() throws IOException {
		List<int[]> list = new ArrayList<>();
		int[] ink = ink();
		for (int y = 0; y < ink.length; y++) {
			if (ink[y] > 0 && (y == 0 || ink[y - 1] == 0)) {
				list.add(new int[]{y, y + 1});
			} else if (ink[y] > 0) {
				list.get(list.size() - 1)[1] = y + 1;
			}
		}
		return list;
	}

	/** @return {leftmost, rightmost} inked column in rows y0 to y1 - 1, or null when none is */
	public static int[] span(int y0, int y1) throws IOException {
		BufferedImage p = paper();
		int[] s = null;
		for (int y = y0; y < y1; y++) {
			for (int x = 0; x < p.getWidth(); x++) {
				if ((p.getRGB(x, y) & 0xFF) < 128) {
					s = s == null ? new int[]{x, x} : new int[]{Math.min(s[0], x), Math.max(s[1], x)};
				}
			}
		}
		return s;
	}

	/** @return the text of the barcode or QR code printed in rows y0 to y1 - 1, or null */
	public static String decode(int y0, int y1) throws IOException {
		BufferedImage p = paper();
		int w = p.getWidth() + 40, h = y1 - y0 + 40;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xFFFFFFFF);
		for (int y = y0; y < y1; y++) {
			for (int x = 0; x < p.getWidth(); x++) {
				px[(y - y0 + 20) * w + x + 20] = p.getRGB(x, y);
			}
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))), hints)
					.getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
