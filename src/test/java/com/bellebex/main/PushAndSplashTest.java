package com.bellebex.main;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications through the push stand-in, and the two start screens nothing in the app opens. */
public class PushAndSplashTest extends AppTest {

    @Test
    public void shownPushNotificationOpensMainWithXgFlag() throws Exception {
        Intent push = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_NOTIFICATION_SHOWED)
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "邻感")
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "有人向你打招呼")
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, "{\"msgType\":1}");
        long from = System.currentTimeMillis();
        app.sendBroadcast(push);
        host.idle(100);
        long to = System.currentTimeMillis();
        // MessageReceiver asks for its PendingIntent with the current time as request code
        PendingIntent contentIntent = null;
        for (long t = from; t <= to && contentIntent == null; t++) {
            contentIntent = PendingIntent.getActivity(app, (int) t, new Intent(app, MainActivity.class),
                    PendingIntent.FLAG_NO_CREATE);
        }
        assertNotNull("MessageReceiver built the notification's intent", contentIntent);
        assertEquals(1, shadowOf(contentIntent).getSavedIntent().getIntExtra("xgflag", 0));
    }

    @Test
    public void guideLastPageOpensRegister() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(app, GuideActivity.class))
                .setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        pager.setCurrentItem(1);
        host.idle(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        host.idleUntil(5000, guide::isFinishing);
        assertEquals(RegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingScreenOpensMainWhenPullFinishes() {
        LoadingBackgroundActivity loading = Robolectric.buildActivity(LoadingBackgroundActivity.class,
                new Intent(app, LoadingBackgroundActivity.class)).setup().get();
        host.idle(300);
        assertFalse(loading.isFinishing());
        app.onSyncGatewayPulled();
        assertTrue(loading.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
