/*
 * Runs the app's register and login screens under Robolectric against live HTTP services. It
 * checks the two local Couchbase Lite databases, ihello and the one getAllHello returns, as well
 * as the sync server. Methods run in name order because test2 logs in with the account that test1
 * leaves in the static registered field; the other tests make their own accounts through
 * signUpOnServer. The helpers build activities, type into fields and send raw requests with
 * HttpURLConnection. Every asynchronous step is waited for through await, which polls in real time
 * while running the main looper's due work.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.bellebex.main.d.hello.HelloDoc;
import com.bellebex.main.d.hello.HelloDocImpl;
import com.bellebex.main.dataobject.ZzHelloData;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.couchbase.lite.Database;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, log in with the first pulls (and the loading screen that waits for them), and the continuous push and hellos pull, through the app's
 * screens against the running stand-in servers. Each test method is a fresh install; the login test
 * uses the account the register test created.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountSyncTest extends AppTest {
    /**
     * Every account here uses this password; it passes the length check that test3's
     * three-character password fails.
     */
    private static final String PASSWORD = "pw1234";
    /**
     * Set only as test1's last step, so if test1 fails, test2 stops at its first assertion.
     */
    private static String registered;

    @Test
    public void test1RegisterCreatesTheAccountAndPushesTheProfile() {
        String email = newEmail();
        RegisterActivity register = openRegister();
        fillIn(register, email, PASSWORD, PASSWORD);
        register.findViewById(R.id.register_submit).performClick();

        // Registration opens the business card editor with if_goto_main_activity set.
        Intent next = nextActivity();
        assertEquals(EditBusinessCardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("if_goto_main_activity", false));
        // The profile document id is "profile:" plus Md5Util.md5 of the e-mail; the document must
        // exist in both local databases.
        String profileId = "profile:" + Md5Util.md5(email);
        assertEquals(email, ihello().getExistingDocument(profileId).getProperty("user_id"));
        assertNotNull(CouchbaseManager.getInstance(app).getAllHello().getExistingDocument(profileId));
        // the profiles keep a salted hash, not the password
        assertNotEquals(PASSWORD, ihello().getExistingDocument(profileId).getProperty("password"));
        assertNotEquals(PASSWORD, CouchbaseManager.getInstance(app).getAllHello().getExistingDocument(profileId).getProperty("password"));
        // The preferences keep the user name and password exactly as typed.
        android.content.SharedPreferences stored = app.getSharedPreferences(app.getString(R.string.perfname), 0);
        assertEquals(email, stored.getString(app.getString(R.string.username), null));
        assertEquals(PASSWORD, stored.getString(app.getString(R.string.password), null));
        // the sync user exists and the push daemon brings the profile to the sync server
        await(() -> syncGet(email, PASSWORD, profileId) == 200);
        registered = email;
    }

    @Test
    public void test2LoginOnAFreshInstallPullsTheOwnProfileBeforeMain() {
        assertNotNull("needs the account test1 registered", registered);
        String profileId = "profile:" + Md5Util.md5(registered);
        // On a fresh install the profile is not local until the login pull brings it.
        assertNull(ihello().getExistingDocument(profileId));

        logIn(registered, PASSWORD);
        Intent next = nextActivity();
        // Read right after MainActivity's intent appears, so a pull that finishes only afterwards
        // fails the check.
        boolean pulled = ihello().getExistingDocument(profileId) != null;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("own profile pulled into ihello before MainActivity opened", pulled);
    }

    @Test
    public void test3RefusalsShowTheCodesMessages() {
        String email = newEmail();
        signUpOnServer(email);
        RegisterActivity register = openRegister();
        // Rows of e-mail, password, confirmation and expected toast. Each toast is checked right
        // after the click, so these refusals come synchronously from the click.
        String[][] refused = {
                {"no-at-sign.example.com", PASSWORD, PASSWORD, "账号需要邮箱注册"},
                {"a b@example.com", PASSWORD, PASSWORD, "账号不能包含空格字符"},
                {email, PASSWORD, "pw12345", "两次密码输入不一致"},
                {email, "pw1", "pw1", "密码长度至少为4位"},
        };
        for (String[] form : refused) {
            fillIn(register, form[0], form[1], form[2]);
            register.findViewById(R.id.register_submit).performClick();
            // The same register screen is reused; fillIn overwrites all three fields each time.
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
        }
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the refusal is also immediate; the saved network info is put back
        // afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        fillIn(register, email, PASSWORD, PASSWORD);
        register.findViewById(R.id.register_submit).performClick();
        assertEquals("~请连接网络~", ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(connected);

        // The account already exists on the server, so this refusal comes back asynchronously and
        // is awaited.
        fillIn(register, email, PASSWORD, PASSWORD);
        register.findViewById(R.id.register_submit).performClick();
        await(() -> "用户已经存在或者网络问题，注册失败! 请重新注册...".equals(ShadowToast.getTextOfLatestToast()));

        logIn(email, "wrong-password");
        await(() -> "登陆失败~".equals(ShadowToast.getTextOfLatestToast()));
        // An empty password is refused at once, without await.
        logIn(email, "");
        assertEquals("账号跟密码不能为空！", ShadowToast.getTextOfLatestToast());

        // an account whose sync user is missing: the sync-user check refuses
        String noSyncUser = newEmail();
        // Creates the profile without the postSyncRegister call, so the account has no sync user.
        assertEquals(201, request("POST", "http://api.service.example:8080/service/api/profile", null, account(noSyncUser)));
        logIn(noSyncUser, PASSWORD);
        await(() -> "授权失败~".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void test4PushesOwnWritesAndPullsHellosToMe() {
        String me = newEmail();
        String other = newEmail();
        signUpOnServer(me);
        signUpOnServer(other);
        logIn(me, PASSWORD);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        // the other user's hello to me, written to the sync server as their push would
        String helloToMe = "hello:" + Md5Util.md5(other) + ":" + Md5Util.md5(me);
        String body = "{\"type\":\"hello\",\"doc_id\":\"" + helloToMe + "\",\"sayhello_user_id\":\"" + other
                + "\",\"helloto_user_id\":\"" + me + "\",\"helloto_useridmd5\":\"" + Md5Util.md5(me)
                + "\",\"hellonum\":\"1\",\"createtimelocallongstr\":\"1\",\"createtimeserverlongstr\":\"0\"}";
        // Stored under the other user's credentials; the await below passes once the app's pull
        // copies it into the getAllHello database.
        assertEquals(201, syncRequest("PUT", other, PASSWORD, helloToMe, body));
        Database allhello = CouchbaseManager.getInstance(app).getAllHello();
        await(() -> allhello.getExistingDocument(helloToMe) != null);

        // my hello to the other user, written to ihello now that the push runs
        HelloDoc hellos = new HelloDocImpl();
        hellos.initDatabases(app);
        ZzHelloData hello = new ZzHelloData();
        hello.setSayhello_user_id(me);
        hello.setHelloto_user_id(other);
        hello.setHellonum(1);
        assertTrue(hellos.sendHello(hello, new CallbackAdapter() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
            }
        }));
        String helloFromMe = "hello:" + Md5Util.md5(me) + ":" + Md5Util.md5(other);
        // The push is confirmed when the recipient can read the hello on the sync server.
        await(() -> syncGet(other, PASSWORD, helloFromMe) == 200);
    }

    @Test
    public void test5PullWatchdogShowsItsMessageWhenTheSyncServerDoesNotAnswer() throws Exception {
        String email = newEmail();
        signUpOnServer(email);
        // Kept so the finally block can restore it, letting later tests reach the sync server
        // directly.
        ProxySelector saved = ProxySelector.getDefault();
        // the sync server's port reached through a socket that accepts and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only the sync server's port, as used in syncRequest, is routed to the silent
                    // socket. request() passes Proxy.NO_PROXY, so the test's own calls skip this
                    // selector.
                    return List.of(uri.getPort() == 4984
                            ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", silent.getLocalPort()))
                            : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
            logIn(email, PASSWORD);
            // the host's clock runs, so the watchdog's 6 s pass
            host.idleUntil(20000, () -> "数据同步超时，请重试~".equals(ShadowToast.getTextOfLatestToast()));
            // After the timeout toast, no activity has been started.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    @Test
    public void test6LoadingScreenOpensMainWhenTheLoginPullEnds() {
        String email = newEmail();
        signUpOnServer(email);
        // The user's own business identity document, written to the sync server before login so
        // the login pull has something to fetch.
        String card = "identity:BUSINESS_" + Md5Util.md5(email);
        assertEquals(201, syncRequest("PUT", email, PASSWORD, card, "{\"type\":\"identity\",\"doc_id\":\"" + card
                + "\",\"user_id\":\"" + email + "\",\"useridmd5\":\"" + Md5Util.md5(email)
                + "\",\"identitytype\":\"BUSINESS\",\"name\":\"Ann\"}"));
        LoadingBackgroundActivity loading = Robolectric.buildActivity(LoadingBackgroundActivity.class,
                new Intent(app, LoadingBackgroundActivity.class)).setup().get();
        // After 300 ms the loading screen is still open, so it waits for the pull instead of
        // finishing on its own.
        host.idle(300);
        assertFalse(loading.isFinishing());

        logIn(email, PASSWORD);
        // The loading screen closes once the login pull ends, and by then the card is in ihello.
        await(loading::isFinishing);
        assertNotNull(ihello().getExistingDocument(card));
        boolean loadingOpenedMain = false;
        // Drains every queued start; one of them must be MainActivity with if_goto_main_activity
        // set.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            loadingOpenedMain |= MainActivity.class.getName().equals(next.getComponent().getClassName())
                    && next.getBooleanExtra("if_goto_main_activity", false);
        }
        assertTrue(loadingOpenedMain);
    }

    private Database ihello() {
        return CouchbaseManager.getInstance(app).getiHello();
    }

    private RegisterActivity openRegister() {
        // A fresh login screen; idling with no time step runs its posted startup work before the
        // click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        host.idle(0);
        login.findViewById(R.id.login_register).performClick();
        // Built from the intent that the register button started.
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private void logIn(String email, String password) {
        // Each call builds a new login screen, types both fields and presses the login button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        host.idle(0);
        type(login, R.id.login_username, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_goto).performClick();
    }

    private static Intent nextActivity() {
        // One-element array so the lambda can hand the intent out.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Waits up to 20 s in real time for the condition, running the main looper's due work without
     * moving its clock, so that the app's timers (the 6 s pull watchdog) don't run ahead of the
     * servers; host.idleUntil would move the clock about five times faster than real time.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked before each poll, so a condition still false after 20 s fails with this
            // message.
            assertTrue("condition not met within 20 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real sleep lets work on other threads progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void fillIn(RegisterActivity register, String email, String password, String again) {
        type(register, R.id.register_email, email);
        type(register, R.id.register_newpassword, password);
        type(register, R.id.register_submit_password, again);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Creates an account and its sync user on the app server, as another installation's register does. */
    private static void signUpOnServer(String email) {
        assertEquals(201, request("POST", "http://api.service.example:8080/service/api/profile", null, account(email)));
        // Registers the sync user with the md5 of the e-mail and of the password, the pair that
        // syncRequest later sends as Basic credentials.
        assertEquals(201, request("POST", "http://api.service.example:8080/app/api/postSyncRegister", null,
                "{\"user_id\":\"" + Md5Util.md5(email) + "\",\"pass_word\":\"" + Md5Util.md5(PASSWORD) + "\"}"));
    }

    private static String account(String email) {
        // Carries the id and the password both as typed and as md5.
        return "{\"user_id\":\"" + email + "\",\"useridmd5\":\"" + Md5Util.md5(email) + "\",\"pass_word\":\"" + PASSWORD
                + "\",\"passwordmd5\":\"" + Md5Util.md5(PASSWORD) + "\"}";
    }

    private static int syncGet(String email, String password, String docId) {
        return syncRequest("GET", email, password, docId, null);
    }

    /** A request on the sync server's database with the user's Basic credentials; the status code. */
    private static int syncRequest(String method, String email, String password, String docId, String body) {
        // The credentials are md5(email):md5(password), Base64-encoded below, matching the sync
        // user that signUpOnServer registers.
        String basic = Md5Util.md5(email) + ":" + Md5Util.md5(password);
        return request(method, "http://api.sync.example:4984/helloworld/" + docId,
                "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)), body);
    }

    private static int request(String method, String url, String authorization, String body) {
        try {
            // Proxy.NO_PROXY bypasses whatever ProxySelector test5 installs.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod(method);
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request and waits for the status; any IOException becomes a
            // RuntimeException that fails the test.
            int code = conn.getResponseCode();
            conn.disconnect();
            return code;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
