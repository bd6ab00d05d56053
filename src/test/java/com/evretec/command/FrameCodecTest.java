/*
 * Checks the byte-level rules of the K21 link against FrameCodec, LengthUtil and CmdPrinter, with
 * no device involved. The frame is STX 02, a two-byte BCD length, an id, a two-byte command, the
 * parameters, ETX 03 and an LRC. The test expects that LRC to be the XOR from the length through
 * 03. Replies are built by reply() in the shape TransferPort hands over: the leading STX and
 * length are already gone, but the length still counts in the LRC.
 */
package com.evretec.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evretec.command.printer.CmdPrinter;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.LengthUtil;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the K21 link rests on: the frame codec, BCD lengths and the printer status bytes.
 */
public class FrameCodecTest {

	private final FrameCodec codec = new FrameCodec();

	/** A reply as TransferPort hands it over: BODY, 03, LRC (of LEN through 03). */
	private static byte[] reply(byte... body) {
		byte[] r = Arrays.copyOf(body, body.length + 2);
		byte[] len = LengthUtil.len2LLVAR(body.length);
		r[body.length] = 0x03;
		// The LRC starts from the BCD length of the body, even though those bytes are not in the
		// returned array. For a six-byte body the length is 00 06.
		byte lrc = (byte) (len[0] ^ len[1]);
		for (int i = 0; i <= body.length; i++) {
			lrc ^= r[i];
		}
		r[body.length + 1] = lrc;
		return r;
	}

	@Test
	public void buildsTheFrame() {
		// LEN is 00 04 because it counts id 07, command 1E 02 and the one parameter byte 55.
		byte[] f = codec.buildFrame((byte) 7, new byte[]{0x1E, 0x02}, new byte[]{0x55});
		assertArrayEquals(new byte[]{0x02, 0x00, 0x04, 0x07, 0x1E, 0x02, 0x55, 0x03}, Arrays.copyOf(f, 8));
		assertEquals(0x00 ^ 0x04 ^ 0x07 ^ 0x1E ^ 0x02 ^ 0x55 ^ 0x03, f[8]);
	}

	@Test
	public void parsesAReplyAndItsErrors() {
		// The body is id 7, command 1E 02, the response code "00" as two ASCII digits, then the
		// parameter 08.
		byte[] ok = reply((byte) 7, (byte) 0x1E, (byte) 0x02, (byte) '0', (byte) '0', (byte) 0x08);
		TransferResult2 r = codec.parseResponse(ok, new byte[]{0x1E, 0x02});
		assertEquals(0, r.getExecuteId());
		assertEquals("00", r.getRespCode());
		assertEquals(0x02, r.getRespCmd());
		assertArrayEquals(new byte[]{0x08}, r.getParams());

		// A command that does not match gives id -1. parseFrame skips the command check. A single
		// flipped LRC bit gives -2.
		assertEquals(-1, codec.parseResponse(ok, new byte[]{0x1E, 0x03}).getExecuteId());
		assertEquals(0, codec.parseFrame(ok).getExecuteId());
		ok[ok.length - 1] ^= 1;
		assertEquals(-2, codec.parseResponse(ok, new byte[]{0x1E, 0x02}).getExecuteId());
	}

	@Test
	public void lengthsAreBcd() {
		assertArrayEquals(new byte[]{0x01, 0x23}, LengthUtil.len2LLVAR(123));
		assertArrayEquals(new byte[]{(byte) 0x99, (byte) 0x99}, LengthUtil.len2LLVAR(9999));
		assertEquals(1536, LengthUtil.llvar2Len((byte) 0x15, (byte) 0x36));
		// 1537 parameter bytes plus the id and two command bytes make 1540, written as BCD 15 40
		// in bytes 1 and 2.
		byte[] big = codec.buildFrame((byte) 1, new byte[]{0x1E, 0x05}, new byte[1537]);
		assertArrayEquals(new byte[]{0x15, 0x40}, Arrays.copyOfRange(big, 1, 3));
	}

	@Test
	public void printerStatusBytes() {
		assertEquals(PrintRespCode.Print_Success, CmdPrinter.toRespCode((byte) 0x00));
		assertEquals(PrintRespCode.Printer_PaperLack, CmdPrinter.toRespCode((byte) 0x08));
		assertEquals(PrintRespCode.Printer_PaperTypeError, CmdPrinter.toRespCode((byte) 0x10));
		assertEquals(PrintRespCode.Printre_TooHot, CmdPrinter.toRespCode((byte) 0x20));
		assertEquals(PrintRespCode.Printer_Busy, CmdPrinter.toRespCode((byte) 0x40));
		// Each status bit from 0x08 to 0x80 maps to its own code. The test expects the bit 0x01 to
		// map to print_Unknow.
		assertEquals(PrintRespCode.Printer_Vol_TooLow, CmdPrinter.toRespCode((byte) 0x80));
		assertEquals(PrintRespCode.print_Unknow, CmdPrinter.toRespCode((byte) 0x01));
	}
}
