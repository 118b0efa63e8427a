/*
 * Drives the nearby-people feature end to end under Robolectric. One test writes a second user
 * straight to the sync and location servers: an account, a card, a post and a position. It then
 * signs a fresh user in on this phone and waits for that other user in the people grid and the
 * topic list. The other test checks the toasts for an empty neighbourhood and for a lost location
 * fix. The order matters: the other user's data and setLocation must come before openMainScreen,
 * which builds the screen that does the looking.
 */
package com.bellebex.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.ProfileData;
import com.bellebex.main.pull.library.PullToRefreshGridView;
import com.bellebex.main.pull.library.PullToRefreshListView;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import info.calraro.MyApp;
import info.calraro.callback.GatewayListener;
import info.calraro.callback.UserRegCallback;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.service.database.services.UserRegSyncGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby people and their cards through the location service (LbsService, GetNearMan and the nearby pulls). */
public class NearbyTest extends AppTest {
    /**
     * Used by both accounts; pushAsPhone hashes the same value for its login, so registration and
     * push must keep using this one constant.
     */
    private static final String PASSWORD = "secret1";

    @Test
    public void nearUserShowsInPeopleGridAndTopicsWithMeetingCount() throws Exception {
        // Latitude falls in [10, 60) and longitude in [10, 110); the other test uses the mirrored
        // negative ranges, so the two tests never share a place.
        double lat = 10 + new Random().nextDouble() * 50, lon = 10 + new Random().nextDouble() * 100;
        // The other user, on another phone: an account, a business card and a post on the sync server, ~33 m away.
        String other = newEmail();
        registerAccount(other);
        // A second Couchbase database named otherphone plays the other device, so card and post
        // get the ids and shapes the app's own stores give them.
        Database phone = CouchbaseManager.getInstance(app).getManager().getDatabase("otherphone");
        CIBusinessIdentityData card = businessCard(other, "Bob");
        Document cardDoc = IdentityStore.saveIdentity(phone, card, true);
        // The saved document's id is copied back onto the card so the post created next refers to
        // that saved card.
        card.setIdentityid(cardDoc.getId());
        CCMessageCardData post = new CCMessageCardData(null, card);
        post.setText("Hello from Bob");
        Document postDoc = CardDocumentStore.createCardDocument(phone, post, card);
        // Card first, then post, both under the other user's sync credentials.
        pushAsPhone(other, cardDoc);
        pushAsPhone(other, postDoc);
        // Reports the other user 0.0003 degrees of latitude north of where this phone will be; the
        // server must answer 201.
        http(201, "POST", albs(other, lat + 0.0003, lon), null, null);

        // Must come before openMainScreen so the first fix the app reads is this place.
        setLocation(lat, lon);
        String me = newEmail();
        MainActivity main = openMainScreen(me);

        GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.card_gridview)).getRefreshableView();
        // Polls up to 30 s; position gives -1 while the adapter is null or lacks a Document with
        // the other email as user_id.
        host.idleUntil(30000, () -> position(grid.getAdapter(), other) >= 0);
        View cell = grid.getAdapter().getView(position(grid.getAdapter(), other), null, grid);
        assertEquals("Bob", text(cell, R.id.card_gridview_item_name));
        // The count cell reads 1 after this single encounter.
        assertEquals("1", text(cell, R.id.card_gridview_item_number));
        // The meeting is also stored in iHello under an id of "lucky:" then md5 of this user, then
        // md5 of the other, in that order.
        assertNotNull(CouchbaseManager.getInstance(app).getiHello()
                .getExistingDocument("lucky:" + Md5Util.md5(me) + ":" + Md5Util.md5(other)));

        ListView topics = ((PullToRefreshListView) main.findViewById(R.id.near_topic_listview)).getRefreshableView();
        host.idleUntil(30000, () -> position(topics.getAdapter(), other) >= 0);
        View row = topics.getAdapter().getView(position(topics.getAdapter(), other), null, topics);
        assertEquals("Hello from Bob", text(row, R.id.tv_card_content));

        // The next fix, a minute later, reports this phone's own place, where the other user now finds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Advancing the main looper a minute fires the next fix; within 10 s a range-100 query
        // around the other user's position must list this phone's md5 id.
        host.idleUntil(10000, () -> http(200, "GET", albs(other, lat + 0.0003, lon) + "&range=100", null, null)
                .contains(Md5Util.md5(me)));
    }

    @Test
    public void noFixAndNobodyNearShowTheirToasts() throws Exception {
        // Southern and western coordinates, where the first test never places anyone, so the first
        // scan finds nobody and the expected toast appears.
        setLocation(-10 - new Random().nextDouble() * 50, -10 - new Random().nextDouble() * 100);
        openMainScreen(newEmail());
        host.idleUntil(15000, () -> "-身边无人-".equals(ShadowToast.getTextOfLatestToast()));

        // With the latitude property gone, the fix a minute later has no position, and the latest
        // toast must switch to the location-failure text.
        System.clearProperty("location.latitude");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A short extra idle lets work posted by that fix run before the toast is read.
        host.idle(500);
        assertEquals("无法获取位置，请授权或者稍后再试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first index whose item is a Document with the given user_id, or -1; a null
     * adapter also gives -1, so it can be polled before the list exists.
     */
    private int position(ListAdapter adapter, String userId) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Document && userId.equals(((Document) item).getProperty("user_id"))) {
                return i;
            }
        }
        return -1;
    }

    /** An account made by the app's own register calls (profile and sync user), as on another phone. */
    private void registerAccount(String email) {
        ProfileData profile = new ProfileData();
        profile.setUser_id(email);
        profile.setPassword(PASSWORD);
        // Each callback sets its own slot and the wait needs both; a failure of either only shows
        // as a 15 s timeout.
        boolean[] done = new boolean[2];
        // Runs the app's register task directly, without its screen, as the other phone would.
        UserRegisterTask register = new UserRegisterTask();
        register.listener = new GatewayListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { }
        };
        register.execute(profile);
        // Creates the matching sync-gateway user that pushAsPhone logs in as.
        UserRegSyncGateway sync = new UserRegSyncGateway();
        sync.afterExecute = new UserRegCallback() {
            public void userRegSyncGatewaySuccess() { done[1] = true; }
            public void userRegSyncGatewayFail() { }
        };
        sync.execute(profile);
        host.idleUntil(15000, () -> done[0] && done[1]);
    }

    /** Writes a document to the sync server as that phone's push would. */
    private void pushAsPhone(String email, Document doc) throws Exception {
        // Copies the properties so dropping _rev leaves the local document unchanged; the PUT must
        // be answered 201.
        Map<String, Object> body = new HashMap<>(doc.getProperties());
        body.remove("_rev");
        // Basic-auth pair is md5(email):md5(PASSWORD).
        String auth = Md5Util.md5(email) + ":" + Md5Util.md5(PASSWORD);
        http(201, "PUT", "http://api.sync.example:4984/helloworld/" + doc.getId(), auth, JSON.toJSONString(body));
    }

    /**
     * Location-service URL keyed by md5 of the email; POSTed to report a position, and with &range
     * appended, read with GET to list users around it.
     */
    private static String albs(String email, double lat, double lon) {
        return "http://api.service.example:8080/app/user/albs/" + Md5Util.md5(email) + "?latitudeS=" + lat + "&longitudeS=" + lon;
    }

    /** One HTTP call to a stand-in server, as the app makes them; returns the answer's body. */
    private static String http(int expected, String method, String url, String auth, String body) {
        // Fails with the URL as message when the status differs from expected; IOException becomes
        // AssertionError so lambdas given to idleUntil can call this.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Auth is optional; when given, it is sent as HTTP Basic, the pair Base64-encoded from
            // UTF-8.
            if (auth != null) {
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            // A body turns on output and marks it JSON; GET calls pass null.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(url, expected, conn.getResponseCode());
            // Reads the whole body; the status was asserted first, since getInputStream throws on
            // error codes.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The position is handed over through system properties; the second test clears latitude to
     * make a fix fail.
     */
    private static void setLocation(double lat, double lon) {
        System.setProperty("location.latitude", String.valueOf(lat));
        System.setProperty("location.longitude", String.valueOf(lon));
    }

    /**
     * Card with fixed company, position and industry, marked as the user's default card.
     */
    private static CIBusinessIdentityData businessCard(String email, String name) {
        CIBusinessIdentityData card = new CIBusinessIdentityData();
        card.setUser_id(email);
        card.setName(name);
        card.setCompany("Acme");
        card.setPosition("CTO");
        card.setIndustry("Robots");
        card.setIsdefault(true);
        return card;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A new user on this phone: the register screen, a business card, then the main screen. */
    private MainActivity openMainScreen(String email) {
        // Order matters: the card needs a registered user, and the main screen is built only after
        // the card and user state exist.
        registerHere(email);
        saveOwnCard(email);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private void registerHere(String email) {
        // Fills email and both password fields alike and submits; the wait ends when the register
        // screen finishes itself.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_newpassword)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.register_submit_password)).setText(PASSWORD);
        register.findViewById(R.id.register_submit).performClick();
        host.idleUntil(15000, () -> register.isFinishing());
    }

    /** The business card, saved as the card screen saves it. */
    private void saveOwnCard(String email) {
        // Saved through the same identity service the app uses, so the document has the app's own
        // shape.
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        identities.initDatabases(app);
        CIBusinessIdentityData card = businessCard(email, "Alice");
        boolean[] saved = new boolean[1];
        identities.saveIdentity(card, new CallbackAdapter() {
            public void onSuccess() { saved[0] = true; }
            public void onFailure(String error) { }
        });
        // The save reports back synchronously here: the flag is checked at once, without idling.
        assertTrue(saved[0]);
        // Signals that card editing is finished, then puts the user into the travel state before
        // the main screen is built.
        app.sendFinishedEditId();
        MyApp.setUserState(MyApp.UserState.USER_TRAVEL);
    }
}
