/*
 * Finishes the activity after a configurable stretch without user input. A handler message with
 * code 30 is posted with a delay of timeoutSec seconds. Touches, key releases, resuming and
 * activity results remove it and post it again; pausing, leaving, saving state and destroying only
 * remove it. When it arrives, onTimeout runs, which finishes the activity unless a subclass
 * overrides it. The timeout is read from the shared TransactionFlags config in onCreate, or set
 * later through setTimeoutSec.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.renletro.emv.TransactionFlags;
import com.renletro.logging.Logger;

public class IdleTimeoutActivity extends Activity {

  /**
   * Seconds; it stays 0 when onCreate finds no config, which keeps the timer off.
   */
  private long                  timeoutSec     = 0;
  protected Handler             timeoutHandler = new Handler() {

                                                 @Override
                                                 public void handleMessage(Message msg) {
                                                   // Only code 30 counts as the timeout; other messages
                                                   // sent to this handler are ignored.
                                                   if (msg.what == 30) {
                                                     onTimeout();
                                                   }
                                                 };
                                               };
  protected TransactionFlags    info;

  // Any user interaction reschedules the idle timeout message.
  public void restartTimer() {
    // Removing first leaves at most one pending timeout, so each interaction moves the deadline
    // instead of adding a second one.
    timeoutHandler.removeMessages(30);
    // Delay is in milliseconds, so 60 seconds becomes 60000; a timeout of 0 (no configuration)
    // never fires.
    if (timeoutSec > 0) timeoutHandler.sendEmptyMessageDelayed(30, timeoutSec * 1000);
  }

  public void setTimeoutSec(long timeoutSec) {
    this.timeoutSec = timeoutSec;
    Logger.debug(this.getClass(), "setTimeoutSec" + timeoutSec);
    // Restarting here applies the new value at once, without waiting for the next interaction.
    restartTimer();
  }

  protected void onTimeout() {
    finish();
  }

  public Handler getTimeoutHandler() {
    return timeoutHandler;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // This sees each touch before child views handle it, so the timer resets even when
    // onTouchEvent is never reached.
    restartTimer();
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    restartTimer();
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    info = TransactionFlags.getInstance();
    // A value of "60" gives 60 seconds; a non-numeric value makes parseLong throw.
    if (info.config != null) timeoutSec = Long.parseLong(info.config.getTimeoutValue());

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
  }

  @Override
  protected void onDestroy() {
    Logger.debug(getClass(), "onDestroy");
    timeoutHandler.removeMessages(30);
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Logger.debug(this.getClass(), "onKeyUp" + keyCode);
    restartTimer();
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPause() {
    Logger.debug(IdleTimeoutActivity.class, "onPause");
    // A paused activity does not time out; onResume starts a full new delay.
    timeoutHandler.removeMessages(30);
    super.onPause();
  }

  @Override
  protected void onResume() {
    Logger.debug(this.getClass(), "onResume");
    restartTimer();
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Logger.debug(this.getClass(), "onSaveInstanceState");
    timeoutHandler.removeMessages(30);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Logger.debug(this.getClass(), "onTouchEvent");
    restartTimer();
    return super.onTouchEvent(event);
  }

  @Override
  protected void onUserLeaveHint() {
    Logger.debug(this.getClass(), "onUserLeaveHint");
    timeoutHandler.removeMessages(30);
    super.onUserLeaveHint();
  }
}
