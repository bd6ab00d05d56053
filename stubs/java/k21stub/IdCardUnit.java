/*
 * Stand-in for the K21's resident ID card reader module (CLA E1, INS 06 and 09..0F; IccUnit hands
 * them here), part of the K21 device stand-in. The card lies on the reader with
 * card.present=idcard; its fields come from id.name, id.gender (1 male, 2 female), id.nation
 * (code 01..56, 97, 98), id.birthday (YYYYMMDD), id.address, id.number, id.institution,
 * id.validfrom, id.validto (YYYYMMDD), id.newaddress (the added address, may be empty) and
 * id.photo (an image file; empty: a grey gradient).
 *
 * Record (1285 bytes): 01 00 (text length 256), 04 00 (photo length 1024), the text (UTF-16LE,
 * padded with spaces: name 15 chars, gender 1, nation 2, birthday 8, address 35, number 18,
 * institution 15, valid from 8, valid to 8, 18 spare), the photo (32 x 32 grey pixels, the
 * stand-in's own format, which the IDCReaderSDK stand-in decodes), XOR of all before it.
 *
 * E1 0A -> [00] idle, and powers the module up. E1 0F -> [00] powered / [01] not. E1 09 -> [00]
 * powered / [01] not. E1 0E -> [00] and E1 0D: power the module down.
 * E1 0B (module powered) and E1 06 [timeout] (one read on its own) -> [00][LLVAR record] with a
 * card, else [0F 00 00] (no card, as at the end of the wait: status, then the length 0).
 * E1 0C -> [00][LLVAR added address, UTF-16LE] with a card that has one, else [0F].
 */
package k21stub;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class IdCardUnit implements K21Device.Unit {

	private final K21Device dev;
	/** Whether the ID card module is powered. */
	public boolean powered = false;

	IdCardUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		boolean card = SimCard.present(dev).equals("idcard");
		switch (ins) {
			case 0x0A:
				powered = true;
				return new byte[]{0};
			case 0x09:
			case 0x0F:
				return new byte[]{(byte) (powered ? 0 : 1)};
			case 0x0D:
			case 0x0E:
				powered = false;
				return ins == 0x0D ? new byte[0] : new byte[]{0};
			case 0x06:
			case 0x0B:
				if (!card || ins == 0x0B && !powered) {
					return new byte[]{0x0F, 0, 0};
				}
				return PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(record()));
			case 0x0C:
				String added = dev.prop("id.newaddress", "");
				if (!card || !powered || added.isEmpty()) {
					return new byte[]{0x0F};
				}
				return PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(added.getBytes(StandardCharsets.UTF_16LE)));
			default:
				throw new K21Device.Fail("01");
		}
	}

	private byte[] record() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[]{0x01, 0x00, 0x04, 0x00}, 0, 4);
		String[][] fields = {{"id.name", "15"}, {"id.gender", "1"}, {"id.nation", "2"}, {"id.birthday", "8"},
				{"id.address", "35"}, {"id.number", "18"}, {"id.institution", "15"}, {"id.validfrom", "8"},
				{"id.validto", "8"}, {"", "18"}};
		for (String[] f : fields) {
			int n = Integer.parseInt(f[1]);
			StringBuilder s = new StringBuilder(f[0].isEmpty() ? "" : dev.prop(f[0], ""));
			s.setLength(Math.min(s.length(), n));
			while (s.length() < n) {
				s.append(' ');
			}
			byte[] b = s.toString().getBytes(StandardCharsets.UTF_16LE);
			o.write(b, 0, b.length);
		}
		byte[] photo = photo();
		o.write(photo, 0, photo.length);
		byte[] r = o.toByteArray();
		byte x = 0;
		for (byte b : r) {
			x ^= b;
		}
		o.write(x);
		return o.toByteArray();
	}

	/** @return 32 x 32 grey pixels, from id.photo or a gradient */
	private byte[] photo() {
		byte[] px = new byte[32 * 32];
		BufferedImage img = null;
		String path = dev.prop("id.photo", "");
		try {
			img = path.isEmpty() ? null : ImageIO.read(new File(path));
		} catch (IOException e) {
			img = null;
		}
		BufferedImage grey = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
		if (img != null) {
			Graphics2D g = grey.createGraphics();
			g.drawImage(img, 0, 0, 32, 32, null);
			g.dispose();
		}
		for (int i = 0; i < px.length; i++) {
			px[i] = (byte) (img != null ? grey.getRaster().getSample(i % 32, i / 32, 0) : (i % 32 + i / 32) * 4);
		}
		return px;
	}
}
