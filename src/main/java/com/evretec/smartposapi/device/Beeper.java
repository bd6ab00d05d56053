/*
 * Plays a repeated tone through an AudioTrackManager on a background thread while it temporarily
 * changes the notification stream volume. Each startBeep first stops and joins any earlier
 * BeeperThread, builds a fresh AudioTrackManager and saves the current volume before it sets a new
 * one. It then starts a thread that plays count times and restores the saved level. The static
 * isBeep flag is shared between callers and the thread, and clearing it makes the thread stop at
 * its next iteration.
 */
package com.evretec.smartposapi.device;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class Beeper {
	private AudioTrackManager audio = null;

	private static boolean isBeep = false;

	private static Beeper beeper = null;

	private BeeperThread mBeeperThread = null;

	private Beeper() {
	}

	public static Beeper getInstance() {
		if (beeper == null) {
			beeper = new Beeper();
		}
		return beeper;
	}

	public void startBeep(Context context, int hz, int count, long on, long off) {
		stopThread();
		audio = new AudioTrackManager();
		if (on < 100)
			on = 100;
		if (off < 0)
			off = 0;
		// The clamped on time is divided by 800 before it reaches audio.start, so on = 400 gives
		// 0.5 and the minimum on = 100 gives 0.125.
		float multiple = (float) on / 800;

		Log.i("", "multiple:" + multiple);

		audio.start(hz, multiple);
		int volume = getVolume(context); // 得到声音的当前音量
		// This overload always beeps at notification volume level 3.
		setVolume(context, 3);
		isBeep = true;
		mBeeperThread = new BeeperThread(context, count, volume, on, off);
		mBeeperThread.start();

	}

	public void startBeep(Context context, int hz, int count, long on, long off, int volume) {
		stopThread();
		audio = new AudioTrackManager();
		if (on < 100)
			on = 100;
		if (off < 0)
			off = 0;
		float multiple = (float) on / 800;

		Log.i("", "multiple:" + multiple);

		audio.start(hz, multiple);
		// The volume argument is applied now; oldVolume, the earlier level, is what the thread
		// restores.
		int oldVolume = getVolume(context); // 得到声音的当前音量
		setVolume(context, volume);
		isBeep = true;
		mBeeperThread = new BeeperThread(context, count, oldVolume, on, off);
		mBeeperThread.start();
	}

	/**
	 * Stops the thread of an earlier startBeep and waits until it has restored the volume, so that
	 * a restart neither leaves it playing nor takes its volume for the one to restore.
	 */
	private void stopThread() {
		if (mBeeperThread != null) {
			isBeep = false;
			mBeeperThread.interrupt();
			try {
				mBeeperThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBeeperThread = null;
		}
	}

	/**
	 * Only clears the flag; the thread sees it after its current sleep, restores the volume and
	 * exits.
	 */
	public void stopBeep() {
		isBeep = false;
	}

	private void setVolume(Context context, int volume) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
	}

	private int getVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		return volume;
	}

	// Plays the tone count times, then restores the previous volume
	class BeeperThread extends Thread {
		int count = 0;
		Context context = null;
		int volume = 0;
		long pauseTime = 0;
		long beepTime = 0;

		public BeeperThread(Context context, int count, int volume, long beepTime, long pauseTime) {
			this.count = count;
			this.context = context;
			this.volume = volume;
			this.pauseTime = pauseTime;
			this.beepTime = beepTime;
		}

		@Override
		public void run() {
			super.run();
			// Each cycle plays once and sleeps on plus off, so on 200 and off 300 give one tone
			// every 500 ms; with count 0 the loop is skipped and the volume is restored at once.
			for (int i = 0; i < count; i++) {
				if (isBeep) {
					audio.play();
					try {
						sleep(beepTime + pauseTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					i = count;
					setVolume(context, volume);
				}
			}

			isBeep = false;
			setVolume(context, volume);
		}

	}
}
