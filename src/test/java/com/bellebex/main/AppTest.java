package com.bellebex.main;

import com.bellebex.main.service.callback.CallbackAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import info.calraro.MyApp;

/** Base of the tests: the app as Robolectric creates it from the manifest, in its host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MyApp app;
    protected AppHost host;

    @Before
    public void startHost() {
        app = (MyApp) RuntimeEnvironment.getApplication();
        host = new AppHost();
    }

    @After
    public void endProcess() throws Exception {
        host.shutdown();
    }

    /** An e-mail address no other test uses, so that accounts on the stand-in servers don't clash. */
    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** A callback for saves that must succeed. */
    protected static class Done extends CallbackAdapter {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
            throw new AssertionError(error);
        }
    }
}
