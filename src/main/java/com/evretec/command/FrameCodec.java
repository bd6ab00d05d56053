package com.evretec.command;

import com.evretec.utils.LengthUtil;
import com.evretec.utils.LrcUtil;

/**
 * K21帧编解码
 * <p>Frame: 02 | LEN (2 bytes BCD, count of BODY) | BODY | 03 | LRC, LRC the XOR of LEN through
 * 03. Request BODY: SEQ CLA INS params; reply BODY: SEQ CLA INS RC1 RC2 params.
 */
public class FrameCodec {

	/**
	 * @return the request frame for cmd (CLA INS) and params (may be null)
	 */
	public byte[] buildFrame(byte seq, byte[] cmd, byte[] params) {
		int pLen = params == null ? 0 : params.length;
		byte[] frame = new byte[3 + 1 + cmd.length + pLen + 2];
		byte[] len = LengthUtil.len2LLVAR(1 + cmd.length + pLen);
		frame[0] = 0x02;
		frame[1] = len[0];
		frame[2] = len[1];
		frame[3] = seq;
		System.arraycopy(cmd, 0, frame, 4, cmd.length);
		if (pLen > 0) {
			System.arraycopy(params, 0, frame, 4 + cmd.length, pLen);
		}
		frame[frame.length - 2] = 0x03;
		frame[frame.length - 1] = (byte) LrcUtil.lrc_check(frame, 1, frame.length - 1);
		return frame;
	}

	/**
	 * A frame sent without waiting for its reply; the frame itself is the same.
	 */
	public byte[] buildSendOnlyFrame(byte seq, byte[] cmd, byte[] params) {
		return buildFrame(seq, cmd, params);
	}

	/**
	 * Parses a reply and checks it answers srcCmd.
	 *
	 * @param rData BODY, 03 and LRC, as read after STX and LEN
	 * @return executeId 0, -1 when the reply's CLA INS differ from srcCmd, -2 on a wrong LRC
	 */
	public TransferResult2 parseResponse(byte[] rData, byte[] srcCmd) {
		TransferResult2 r = parseFrame(rData);
		if (r.getExecuteId() == 0 && (rData[1] != srcCmd[0] || rData[2] != srcCmd[1])) {
			r.setExecuteId(-1);
		}
		return r;
	}

	/**
	 * Parses a frame without a command check (a frame the K21 sends unasked).
	 *
	 * @param rData BODY, 03 and LRC
	 * @return executeId 0, or -2 on a wrong LRC
	 */
	public TransferResult2 parseFrame(byte[] rData) {
		TransferResult2 r = new TransferResult2();
		int bodyLen = rData.length - 2;
		byte[] len = LengthUtil.len2LLVAR(bodyLen);
		byte lrc = (byte) (len[0] ^ len[1] ^ LrcUtil.lrc_check(rData, 0, rData.length - 1));
		if (lrc != rData[rData.length - 1]) {
			return r.setExecuteId(-2);
		}
		r.setRespCmd(rData[2]);
		if (bodyLen >= 5) {
			r.setRespCode(new String(rData, 3, 2));
			byte[] params = new byte[bodyLen - 5];
			System.arraycopy(rData, 5, params, 0, params.length);
			r.setParams(params);
		}
		return r.setExecuteId(0);
	}
}
