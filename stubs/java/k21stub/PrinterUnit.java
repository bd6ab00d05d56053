/*
 * Stand-in for the K21's thermal printer (CLA 1E), part of the K21 device stand-in. The paper is
 * a PNG, 384 dots wide, at the path the system property "k21.paper" names (default
 * target/paper.png): each printed strip is added below what the file already holds, so deleting
 * the file tears the paper off. The printer's state comes from the key printer.status
 * (ok, paperout, papertype, hot, busy, lowvolt).
 *
 * Commands (INS): 01 init; 02 status -> [status]; 03 get parameter [type] -> [value];
 * 04 set parameter [type, value]; 05 print [mode, p1, p2, LLVAR header, 8 format bytes, data]
 * -> [status]; 06 move paper [dir 'L'/'B', n]; 07 check black mark -> [status];
 * 09 set font [n]. Status byte: 00 ok, 08 paper out, 10 paper type, 20 hot, 40 busy, 80 low V.
 */
package k21stub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class PrinterUnit implements K21Device.Unit {

	public static final int WIDTH = 384;

	private final K21Device dev;
	private final Map<Integer, Integer> parameters = new HashMap<>();
	private int font = 2;

	PrinterUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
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
				if (p[0] == 'L') {
					feed(p[1] & 0xFF);
				}
				return new byte[0];
			case 0x09:
				font = p[0];
				return new byte[0];
			default:
				throw new K21Device.Fail("01");
		}
	}

	/** @return the status byte that printer.status gives */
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
				return 0x00;
		}
	}

	private byte print(byte[] p) throws K21Device.Fail {
		byte st = status();
		if (st != 0) {
			return st;
		}
		int mode = p[0] & 0xFF;
		int hdrLen = bcd(p[3]) * 100 + bcd(p[4]);
		byte[] hdr = new byte[hdrLen];
		System.arraycopy(p, 5, hdr, 0, hdrLen);
		int dataOff = 5 + hdrLen + 8;
		byte[] data = new byte[p.length - dataOff];
		System.arraycopy(p, dataOff, data, 0, data.length);
		if (mode == 0x4D && hdrLen == 6) {
			int height = bcd(hdr[2]) * 100 + bcd(hdr[3]);
			raster(data, height);
			return 0;
		}
		throw new K21Device.Fail("01");
	}

	/** Adds height rows of 1-bit data, bytes per row = data length / height, MSB left, 1 black. */
	void raster(byte[] data, int height) {
		if (height <= 0) {
			return;
		}
		int bpr = data.length / height;
		BufferedImage strip = blank(height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < bpr * 8 && x < WIDTH; x++) {
				if ((data[y * bpr + x / 8] & (0x80 >> (x % 8))) != 0) {
					strip.setRGB(x, y, 0xFF000000);
				}
			}
		}
		addToPaper(strip);
	}

	/** Moves the paper forward n blank rows. */
	void feed(int rows) {
		if (rows > 0) {
			addToPaper(blank(rows));
		}
	}

	static BufferedImage blank(int height) {
		BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < WIDTH; x++) {
				img.setRGB(x, y, 0xFFFFFFFF);
			}
		}
		return img;
	}

	/** Draws a strip below what the paper PNG holds. */
	synchronized void addToPaper(BufferedImage strip) {
		File f = new File(System.getProperty("k21.paper", "target/paper.png"));
		try {
			BufferedImage old = f.isFile() ? ImageIO.read(f) : null;
			int oldH = old == null ? 0 : old.getHeight();
			BufferedImage paper = new BufferedImage(WIDTH, oldH + strip.getHeight(), BufferedImage.TYPE_INT_RGB);
			if (old != null) {
				paper.getGraphics().drawImage(old, 0, 0, null);
			}
			paper.getGraphics().drawImage(strip, 0, oldH, null);
			if (f.getAbsoluteFile().getParentFile() != null) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			}
			ImageIO.write(paper, "png", f);
		} catch (IOException e) {
			throw new IllegalStateException("paper " + f + ": " + e);
		}
	}

	private static int bcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}
}
