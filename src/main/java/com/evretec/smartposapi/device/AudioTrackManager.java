/*
 * Builds a sine tone as 16-bit mono PCM in start, loads it into a static AudioTrack, and replays
 * that buffer on each play; play does nothing before start.
 */
package com.evretec.smartposapi.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 蜂鸣音：生成正弦波并通过AudioTrack播放
 */
public class AudioTrackManager {

	private static final int RATE = 44100;
	private AudioTrack track = null;

	/**
	 * 生成音调：频率hz，时长800毫秒乘以multiple
	 */
	public void start(int hz, float multiple) {
		// With multiple 1 this is 44100 * 0.8 = 35280 samples (70560 bytes); the floor of 1 keeps
		// a zero or negative multiple from giving an empty buffer.
		int n = Math.max(1, (int) (RATE * 0.8f * multiple));
		byte[] pcm = new byte[n * 2]; // 16-bit samples, little-endian
		for (int i = 0; i < n; i++) {
			short v = (short) (Math.sin(2 * Math.PI * hz * i / RATE) * Short.MAX_VALUE);
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		track = new AudioTrack(AudioManager.STREAM_NOTIFICATION, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, n * 2, AudioTrack.MODE_STATIC);
		track.write(pcm, 0, pcm.length);
	}

	/**
	 * 播放一次
	 */
	public void play() {
		if (track != null) {
			track.stop();
			// Rewinds the static buffer so each play begins at the first sample.
			track.reloadStaticData();
			track.play();
		}
	}
}
