/*
 * Checks when IdleTimeoutActivity finishes, using time on Robolectric's main looper. With the
 * TransactionFlags config "30" the activity finishes 30 s after the last touch. Without a config
 * it is still open after an hour. The @After resets the shared singleton's config so it does not
 * leak into other tests.
 */
package com.tormerix.base.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.renletro.emv.TransactionFlags;

import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IdleTimeoutActivityTest {

    public static class PaymentActivity extends IdleTimeoutActivity {
    }

    @After
    public void clearConfig() {
        TransactionFlags.getInstance().config = null;
    }

    @Test
    public void finishesAfterTheConfiguredIdleTime() {
        TransactionFlags.getInstance().config = new TransactionFlags.Config("30");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();

        // The touch at 20 s restarts the count. 29 s later (49 s in all) the activity is still
        // open, and one more second, 30 s after the touch, finishes it.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutConfigurationItNeverTimesOut() {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertFalse(activity.isFinishing());
    }
}
