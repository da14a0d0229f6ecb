package com.landicorp.android.eptapi.device.beeper;

import java.util.Timer;
import java.util.TimerTask;

public class BeepApi {

	boolean isPlaySound;
	private Thread thread;
	AudioBeeper audio = new AudioBeeper();
	private Timer timer;
	private TimerTask task;

	public BeepApi() {
	}

	/**
	 * 喇叭蜂鸣 Beeper beep
	 * 
	 * @param hz
	 *            蜂鸣频率
	 * @param msTime
	 *            蜂鸣时长，单位为ms
	 */
	public void beep(int hz, long msTime) {
		// A duration of 0 only stops the current tone and does not start a new one.
		if (msTime == 0) {
			audio.stop();
			return;
		}
		audio.start(hz);

		// Keeps writing the buffered wave until the timer clears isPlaySound.
		thread = new Thread(new Runnable() {
			public void run() {
				while (isPlaySound) {
					audio.play();
				}
			}
		});
		// Cancels the previous beep's timer so it cannot stop the new tone early.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				isPlaySound = false;
				audio.stop();
			}

		};
		// Must be set before the thread starts, or the loop exits at once.
		isPlaySound = true;
		thread.start();
		timer.schedule(task, msTime);

	}

	/**
	 * 使用默认频率，喇叭蜂鸣 Beeper beep
	 * 
	 * @param msTime
	 *            蜂鸣时长，单位为ms
	 */
	public void beep(long msTime) {
		// Default tone is 720 Hz.
		beep(720, msTime);
	}

	/**
	 * 释放资源
	 */
	public void distory() {
		// The cancelled timer no longer ends a beep in progress, so it is ended here.
		isPlaySound = false;
		audio.stop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
