/*
 * Stand-in for the K21's memory (logical) card commands (CLA 3F), part of the K21 device
 * stand-in. The card is inserted with card.present=memory: memory.type (02 SLE4442, 04
 * AT88SC102, 06 AT88SC1608, 01 AT24: no password), memory.data (hex, the start of area 01; the
 * rest 256 bytes of FF), memory.password (hex). Each area is 256 bytes; what is written is kept
 * here while memory.type and memory.data stay. An inserted chip card (card.present=ic) is not
 * supported (0F).
 *
 * 3F 01 [slot] -> [02][state: the type, FF no card, 0F not supported] (02: a data group follows).
 * 3F 02 [slot][01 power up / 02 power down] -> [00 ok / FF no card / 0F not supported].
 * 3F 03 [slot][flag][area][address 2][length 2][LLVAR data] -> [code][LLVAR data], the card
 *       powered; flag 01 read length bytes; 02 write the data; 04 present the password;
 *       10 erase the area to FF. Writing and erasing need the password presented (not for AT24).
 *       Code: 00 ok, 01 refused (wrong password or none presented), FE outside the area,
 *       FF not powered, 0F flag not supported.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LogicalCardUnit implements K21Device.Unit {

	private final K21Device dev;
	private final Map<Integer, byte[]> areas = new HashMap<>();
	private String loaded = "";
	/** Whether the card is powered, and whether its password was presented. */
	public boolean powered = false, authenticated = false;

	LogicalCardUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		String card = SimCard.present(dev);
		int type = SimCard.hex(dev, "memory.type", "02")[0];
		String id = type + dev.prop("memory.data", "");
		if (!card.equals("memory") || !loaded.equals(id)) {
			powered = authenticated = false;
			areas.clear();
			loaded = card.equals("memory") ? id : "";
		}
		int state = card.equals("memory") ? type : card.equals("ic") ? 0x0F : 0xFF;
		switch (ins) {
			case 0x01:
				return new byte[]{2, (byte) state};
			case 0x02:
				powered = state == type && p[1] == 0x01;
				authenticated = false;
				return new byte[]{(byte) (state == type || p[1] == 0x02 ? 0 : state)};
			case 0x03:
				return communicate(p, type);
			default:
				throw new K21Device.Fail("01");
		}
	}

	private byte[] communicate(byte[] p, int type) {
		int flag = p[1] & 0xFF, addr = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF), len = ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
		byte[] data = SimCard.llvarAt(p, 7);
		byte[] area = areas.computeIfAbsent(p[2] & 0xFF, a -> {
			byte[] m = new byte[256];
			Arrays.fill(m, (byte) 0xFF);
			byte[] init = a == 1 ? SimCard.hex(dev, "memory.data", "") : new byte[0];
			System.arraycopy(init, 0, m, 0, Math.min(init.length, 256));
			return m;
		});
		int code = 0;
		byte[] out = new byte[0];
		boolean mayWrite = authenticated || type == 0x01;
		if (!powered) {
			code = 0xFF;
		} else if (flag == 0x01) {
			code = addr + len > 256 ? 0xFE : 0;
			out = code == 0 ? Arrays.copyOfRange(area, addr, addr + len) : out;
		} else if (flag == 0x02) {
			code = !mayWrite ? 0x01 : addr + data.length > 256 ? 0xFE : 0;
			System.arraycopy(data, 0, area, addr, code == 0 ? data.length : 0);
		} else if (flag == 0x04) {
			authenticated = Arrays.equals(data, SimCard.hex(dev, "memory.password", "FFFFFF"));
			code = authenticated ? 0 : 0x01;
		} else if (flag == 0x10) {
			code = mayWrite ? 0 : 0x01;
			Arrays.fill(area, 0, code == 0 ? 256 : 0, (byte) 0xFF);
		} else {
			code = 0x0F;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(code);
		SimCard.llvar(o, out);
		return o.toByteArray();
	}
}
