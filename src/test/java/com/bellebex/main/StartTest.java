/*
 * Starts WelcomeActivity under Robolectric through the app's launcher intent, waits, and checks
 * that LoginActivity was started and shows a username field.
 */
package com.bellebex.main;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void newUserLandsOnLogin() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = (WelcomeActivity) Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Idles for 2500 before reading the next started activity, so a start the welcome screen
        // makes during that time is seen.
        host.idle(2500);
        // Robolectric returns null here when no activity was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.login_username));
    }
}
