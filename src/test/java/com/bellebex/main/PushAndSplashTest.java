/*
 * Drives push broadcasts and the guide and splash screens under Robolectric, using the app and
 * host from AppTest. The push test sends two notification-shown broadcasts and reads what the
 * NotificationManager shadow holds. The guide and splash tests turn pages or end the splash, idle
 * the host, and then check which Activity, if any, was started next.
 */
package com.bellebex.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications through the push stand-in, and the guide screen nothing in the app opens. */
public class PushAndSplashTest extends AppTest {

    @Test
    public void shownPushNotificationIsPostedAndOpensMainWithXgFlag() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(push("{\"foo\":1}"));
        host.idle(100);
        // Checked before the second push, so a notification posted for JSON lacking msgType fails
        // here rather than raising the later count.
        assertEquals("custom content without msgType posts nothing", 0, shadowOf(notifications).size());

        app.sendBroadcast(push("{\"msgType\":3}"));
        host.idle(100);
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("有人向你打招呼", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent shadow keeps the Intent it wraps, so the target screen and the xgflag
        // extra can be read without sending it.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("xgflag", 0));
    }

    private static Intent push(String customContent) {
        // A notification-shown feedback broadcast with a fixed title and content; only the custom
        // content JSON differs between calls.
        return new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_NOTIFICATION_SHOWED)
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "邻感")
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "有人向你打招呼")
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
    }

    @Test
    public void guideLastPageOpensRegister() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class))
                .setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        pager.setCurrentItem(1);
        // Resting 2500 ms on page 1 must start nothing.
        host.idle(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
        // leaving the last page before the delay ends opens nothing
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        host.idle(1000);
        pager.setCurrentItem(0);
        // The further 2500 ms on page 0 checks that the earlier visit to the last page left
        // nothing to fire later.
        host.idle(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Waits up to 5000 ms for the guide to finish itself, then expects RegisterActivity as the
        // screen it started.
        host.idleUntil(5000, guide::isFinishing);
        assertEquals(RegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeItsDelayOpensNothing() {
        // The splash runs through its whole lifecycle at once, so nothing may start even after
        // 2500 ms of idling.
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().pause().stop().destroy();
        host.idle(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
