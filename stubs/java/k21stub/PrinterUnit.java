/*
 * Stand-in for the K21's thermal printer (CLA 1E), part of the K21 device stand-in. The paper is
 * a PNG, 384 dots wide, at the path the system property "k21.paper" names (default
 * target/paper.png): each printed strip is added below what the file already holds, so deleting
 * the file tears the paper off. The printer's state comes from the key printer.status
 * (ok, paperout, papertype, hot, busy, lowvolt); the key printer.roll, when set, is the roll's
 * length in dot rows: the paper runs out when that many rows have gone forward, and a new roll of
 * that length is loaded whenever the value changes.
 *
 * Commands (INS): 01 init; 02 status -> [status]; 03 get parameter [type] -> [value];
 * 04 set parameter [type, value]; 05 print [mode, p1, p2, LLVAR header, 8 format bytes, data]
 * -> [status]; 06 move paper [dir 'L' forward / 'B' back, n dot rows]; 07 check black mark ->
 * [status]; 08 barcode [type, 2 bytes a, LLVAR size, 2 bytes b, GBK text] -> [status];
 * 09 set font [n: 1..4 = 16, 24, 32, 48 dots]. Status byte: 00 ok, 08 paper out, 10 paper type,
 * 20 hot, 40 busy, 80 low V.
 * Print modes: 4D raster (header width, height, total as 2-byte BCD each; with total 00 00 the
 * data is height rows of data length / height bytes; else the data is part of an image of total
 * bytes, width/8 bytes a row, drawn when all of it came); FF image header only (the same header,
 * announcing such an image); 4A text, GBK, drawn by the printer in its font (a DejaVu font) at the
 * set size; 4F the black mark (a full-width black bar 38 rows high).
 * Barcodes, drawn by the printer with zxing: type 0/1/2 CODE128 code set A/B/C, a = module width
 * in dots, size = height in dots, b = left offset; type FF QR code, a = alignment (2 centre,
 * 3 right, else left), size = side in dots, b = error correction level 0..3 (L, M, Q, H).
 */
package k21stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class PrinterUnit implements K21Device.Unit {

	public static final int WIDTH = 384;
	/** The printer's own font: DejaVu Sans Mono, or the project's copy of DejaVu Sans. */
	private static final String[] FONTS = {"/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf", "system/fonts/fzzdx.ttf"};
	private static final Charset GBK = Charset.forName("GBK");

	private final K21Device dev;
	private final Map<Integer, Integer> parameters = new HashMap<>();
	private int font = 2;
	/** Rows fed back: the next rows print over the paper's last ones. */
	private int back = 0;
	/** The printer.roll value the roll was loaded for, and the rows left on it (-1: no end). */
	private String roll = "";
	private int rollLeft = -1;
	/** The image that an FF header or a part of it announced: width, height, total; and its data so far. */
	private int[] image = null;
	private final ByteArrayOutputStream imageData = new ByteArrayOutputStream();
	private Font deviceFont = null;

	PrinterUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
				font = 2;
				image = null;
				return new byte[0];
			case 0x02:
			case 0x07:
				return new byte[]{status()};
			case 0x03:
				Integer v = parameters.get(p[0] & 0xFF);
				return new byte[]{(byte) (v == null ? 0 : v)};
			case 0x04:
				parameters.put(p[0] & 0xFF, p[1] & 0xFF);
				return new byte[0];
			case 0x05:
				return new byte[]{print(p)};
			case 0x06:
				if (p[0] == 'L' && p[1] != 0) {
					put(blank(p[1] & 0xFF));
				} else if (p[0] == 'B') {
					back += p[1] & 0xFF;
					rollLeft = rollLeft < 0 ? -1 : rollLeft + (p[1] & 0xFF);
				}
				return new byte[0];
			case 0x08:
				return new byte[]{barcode(p)};
			case 0x09:
				font = p[0];
				return new byte[0];
			default:
				throw new K21Device.Fail("01");
		}
	}

	/** @return the status byte that printer.status and the roll give */
	byte status() {
		switch (dev.prop("printer.status", "ok")) {
			case "paperout":
				return 0x08;
			case "papertype":
				return 0x10;
			case "hot":
				return 0x20;
			case "busy":
				return 0x40;
			case "lowvolt":
				return (byte) 0x80;
			default:
				return rollLeft() == 0 ? (byte) 0x08 : 0x00;
		}
	}

	/** @return the rows left on the roll, -1 without printer.roll; a changed value loads a new roll */
	private int rollLeft() {
		String r = dev.prop("printer.roll", "");
		if (!r.equals(roll)) {
			roll = r;
			rollLeft = r.isEmpty() ? -1 : Integer.parseInt(r);
		}
		return rollLeft;
	}

	private byte print(byte[] p) throws K21Device.Fail {
		byte st = status();
		if (st != 0) {
			return st;
		}
		int mode = p[0] & 0xFF;
		int hdrLen = PinPadUnit.bcd(p[3], p[4]);
		int[] hdr = new int[3];
		for (int i = 0; i < 3 && hdrLen == 6; i++) {
			hdr[i] = PinPadUnit.bcd(p[5 + 2 * i], p[6 + 2 * i]);
		}
		int dataOff = 5 + hdrLen + 8;
		byte[] data = new byte[p.length - dataOff];
		System.arraycopy(p, dataOff, data, 0, data.length);
		if (mode == 0x4D && hdrLen == 6 && hdr[2] == 0) {
			return hdr[1] <= 0 || data.length < hdr[1] ? 0 : put(raster(data, data.length / hdr[1], hdr[1]));
		}
		if (mode == 0x4D && hdrLen == 6 || mode == 0xFF && hdrLen == 6) {
			if (image == null || image[0] != hdr[0] || image[1] != hdr[1] || image[2] != hdr[2]) {
				image = hdr;
				imageData.reset();
			}
			if (mode == 0x4D) {
				imageData.write(data, 0, data.length);
			}
			if (imageData.size() < hdr[2]) {
				return 0;
			}
			image = null;
			int bpr = (hdr[0] + 7) / 8;
			int rows = Math.min(hdr[1], bpr == 0 ? 0 : imageData.size() / bpr);
			return rows == 0 ? 0 : put(raster(imageData.toByteArray(), bpr, rows));
		}
		if (mode == 0x4A) {
			return put(text(new String(data, GBK)));
		}
		if (mode == 0x4F) {
			BufferedImage mark = blank(38);
			fill(mark, Color.BLACK, 0, 0, WIDTH, 38);
			return put(mark);
		}
		throw new K21Device.Fail("01");
	}

	/** @return height rows of 1-bit data, bpr bytes a row, MSB left, 1 black */
	BufferedImage raster(byte[] data, int bpr, int height) {
		BufferedImage strip = blank(height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < bpr * 8 && x < WIDTH; x++) {
				if ((data[y * bpr + x / 8] & (0x80 >> (x % 8))) != 0) {
					strip.setRGB(x, y, 0xFF000000);
				}
			}
		}
		return strip;
	}

	/** @return the text as the printer draws it in its font at the set size, wrapped at the width */
	private BufferedImage text(String s) {
		int size = font >= 1 && font <= 4 ? new int[]{16, 24, 32, 48}[font - 1] : 24;
		Graphics2D g = blank(1).createGraphics();
		g.setFont(deviceFont().deriveFont((float) size));
		FontMetrics fm = g.getFontMetrics();
		List<String> lines = new ArrayList<>();
		for (String para : s.replace("\r", "").split("\n")) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < para.length(); i++) {
				if (fm.stringWidth(line.toString() + para.charAt(i)) > WIDTH) {
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(para.charAt(i));
			}
			lines.add(line.toString());
		}
		BufferedImage img = blank(lines.size() * fm.getHeight());
		Graphics2D t = img.createGraphics();
		t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		t.setFont(g.getFont());
		t.setColor(Color.BLACK);
		for (int i = 0; i < lines.size(); i++) {
			t.drawString(lines.get(i), 0, i * fm.getHeight() + fm.getAscent());
		}
		return img;
	}

	private Font deviceFont() {
		for (int i = 0; deviceFont == null && i < FONTS.length; i++) {
			try {
				deviceFont = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS[i]));
			} catch (IOException | FontFormatException e) {
				// the next one
			}
		}
		return deviceFont != null ? deviceFont : new Font(Font.MONOSPACED, Font.PLAIN, 1);
	}

	/** Command 08: draws a CODE128 or a QR code. */
	private byte barcode(byte[] p) throws K21Device.Fail {
		byte st = status();
		if (st != 0) {
			return st;
		}
		int type = p[0] & 0xFF;
		int a = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
		int size = PinPadUnit.bcd(p[3], p[4]);
		int b = ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
		String text = new String(p, 7, p.length - 7, GBK);
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.MARGIN, 0);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		int module = 1, height, x0;
		BitMatrix m;
		try {
			if (type == 0xFF) {
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[Math.min(b, 3)]);
				m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
				height = m.getHeight();
				x0 = a == 2 ? (WIDTH - m.getWidth()) / 2 : a == 3 ? WIDTH - m.getWidth() : 0;
			} else if (type <= 2) {
				hints.put(EncodeHintType.FORCE_CODE_SET, "ABC".substring(type, type + 1));
				m = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 1, 1, hints);
				module = Math.max(1, a);
				height = size > 0 ? size : 48;
				x0 = b;
			} else {
				throw new K21Device.Fail("01");
			}
		} catch (WriterException | IllegalArgumentException e) {
			throw new K21Device.Fail("01");
		}
		if (x0 < 0 || x0 + m.getWidth() * module > WIDTH) {
			throw new K21Device.Fail("01");
		}
		BufferedImage img = blank(height);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < height; y++) {
				if (m.get(x, Math.min(y, m.getHeight() - 1))) {
					fill(img, Color.BLACK, x0 + x * module, y, module, 1);
				}
			}
		}
		return put(img);
	}

	/**
	 * Sends a strip through the printer: as many of its rows as the roll holds, the rest lost.
	 *
	 * @return 00, or 08 when the paper ran out
	 */
	private byte put(BufferedImage strip) {
		int left = rollLeft();
		if (left >= 0 && strip.getHeight() > left) {
			if (left > 0) {
				addToPaper(strip.getSubimage(0, 0, WIDTH, left));
			}
			rollLeft = 0;
			return 0x08;
		}
		if (left > 0) {
			rollLeft -= strip.getHeight();
		}
		addToPaper(strip);
		return 0;
	}

	/** @return white paper of height rows (at least one) */
	static BufferedImage blank(int height) {
		BufferedImage img = new BufferedImage(WIDTH, Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		fill(img, Color.WHITE, 0, 0, WIDTH, img.getHeight());
		return img;
	}

	private static void fill(BufferedImage img, Color c, int x, int y, int w, int h) {
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(x, y, w, h);
		g.dispose();
	}

	/** Draws a strip below what the paper PNG holds, or over its last rows after a feed back. */
	synchronized void addToPaper(BufferedImage strip) {
		File f = new File(System.getProperty("k21.paper", "target/paper.png"));
		try {
			BufferedImage old = f.isFile() ? ImageIO.read(f) : null;
			int oldH = old == null ? 0 : old.getHeight();
			back = Math.min(back, oldH);
			int y0 = oldH - back;
			BufferedImage paper = blank(Math.max(oldH, y0 + strip.getHeight()));
			if (old != null) {
				paper.getGraphics().drawImage(old, 0, 0, null);
			}
			for (int y = 0; y < strip.getHeight(); y++) {
				for (int x = 0; x < WIDTH; x++) {
					if ((strip.getRGB(x, y) & 0xFF) < 128) {
						paper.setRGB(x, y0 + y, 0xFF000000);
					}
				}
			}
			back = Math.max(0, back - strip.getHeight());
			if (f.getAbsoluteFile().getParentFile() != null) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			}
			ImageIO.write(paper, "png", f);
		} catch (IOException e) {
			throw new IllegalStateException("paper " + f + ": " + e);
		}
	}
}
