package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.OnSysUpdateCallback;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.utils.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 断点下载
 * <p>Downloads a strategy's package from a mirror, going on from what an earlier try left
 * (CommonConst.getAppPackagePath). Request: 2 bytes of length, most significant first, then the
 * TLV 9F30 "01" (download), DF01 the program, DF02 its version (text), DF03 the offset (number).
 * Answer: 2 bytes of length, then 11 header bytes and the TLV 9F0F the answer code ("00" the
 * mirror has the package) and DF04 the package's whole length (number); then, with "00", the
 * package's bytes from the offset to its end.
 */
public class DownloadHelper {

	private final Logger logger = Logger.getLogger(DownloadHelper.class);

	private final String ip;
	private final int port;
	private final int timeout;
	private final Strategy strategy;
	private final OnSysUpdateCallback callback;
	private final File file;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private long offset;

	/**
	 * @param ip the mirror's host
	 * @param port the mirror's port
	 * @param timeout the connect and read timeout, ms
	 * @param strategy what to download
	 * @param context the app's context
	 * @param callback told the progress
	 */
	public DownloadHelper(String ip, int port, int timeout, Strategy strategy, Context context,
			OnSysUpdateCallback callback) {
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
		this.strategy = strategy;
		this.callback = callback;
		this.file = new File(CommonConst.getAppPackagePath(strategy));
	}

	/** @return true when connected to the mirror */
	public boolean connect() {
		try {
			socket = new Socket();
			socket.setSoTimeout(timeout);
			socket.connect(new InetSocketAddress(ip, port), timeout);
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(socket.getOutputStream());
			return true;
		} catch (Exception e) {
			logger.error("连接下载服务器失败 " + ip + ":" + port, e);
			close();
			return false;
		}
	}

	/** @return true when the download request was sent */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean send() {
		try {
			file.getParentFile().mkdirs();
			offset = file.length();
			Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
			Tlv text = new TagBinaryValue<>();
			text.setTag("9F30").setValue(BytesUtil.getBytes("01")).put(map);
			text.setTag("DF01").setValue(BytesUtil.getBytes(strategy.getProgramid())).put(map);
			text.setTag("DF02").setValue(BytesUtil.getBytes(strategy.getVersion())).put(map);
			new TagHexValue<>().setTag("DF03").setValue(offset).put(map);
			byte[] body = TlvUtil.encodingTLV(map);
			output.write(BytesUtil.shortToBytes(body.length));
			output.write(body);
			output.flush();
			logger.info("断点下载请求 " + strategy.getProgramid() + " 从 " + offset);
			return true;
		} catch (Exception e) {
			logger.error("发送下载请求失败", e);
			close();
			return false;
		}
	}

	/**
	 * Receives the package into its file.
	 *
	 * @return the result: "0" with the file complete, else "1"; savePath the file, or "-1" when
	 *         the mirror has no such package; fileType the file's type
	 */
	@SuppressWarnings("rawtypes")
	public ResultLog receive() {
		ResultLog log = new ResultLog();
		log.setJobid(strategy.getJobid());
		log.setResult("1");
		log.setSavePath(file.getPath());
		log.setFileType(CommonConst.getFileType(strategy));
		try {
			byte[] head = new byte[Constant.MSG_HEAD_LEN];
			input.readFully(head);
			byte[] body = new byte[BytesUtil.getShort(head)];
			input.readFully(body);
			byte[] tlv = new byte[body.length - 11];
			System.arraycopy(body, 11, tlv, 0, tlv.length);
			Map<String, Pair<Integer, byte[]>> map = TlvUtil.decodingTLV(tlv);
			String code = new String((byte[]) new TagBinaryValue().setTag("9F0F").getValue(map));
			if (!"00".equals(code)) {
				logger.error("下载镜像点应答码：" + code);
				log.setSavePath("-1");
				return log;
			}
			long total = (Long) new TagHexValue().setTag("DF04").getValue(map);
			byte[] buf = new byte[8192];
			long got = offset;
			int shown = -1;
			try (OutputStream out = new FileOutputStream(file, true)) {
				int n;
				while (got < total && (n = input.read(buf, 0, (int) Math.min(buf.length, total - got))) > 0) {
					out.write(buf, 0, n);
					got += n;
					int percent = (int) (got * 100 / total);
					if (percent / 10 != shown) {
						shown = percent / 10;
						callback.onProgressMessage("下载" + strategy.getProgramid() + " " + percent + "%");
					}
				}
			}
			if (file.length() == total) {
				log.setResult("0");
			}
		} catch (Exception e) {
			logger.error("接收下载文件失败", e);
		} finally {
			log.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
			close();
		}
		return log;
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			logger.error("关闭下载连接失败", e);
		}
		socket = null;
	}
}
