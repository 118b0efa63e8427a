/*
 * Exercises the main screen under Robolectric with native graphics. Users, cards, hellos, friends
 * and message cards are written straight into the Couchbase databases or through the app's
 * services, then MainActivity and the screens it starts are built from the intents the app issues.
 * Checks read the texts a person would see by walking the visible view tree, along with the
 * documents in ihello and allhello. Tests that need a signed-in user start with returningUser,
 * which seeds the preferences, the card state and the own card before app.onCreate; own, post and
 * hello read that state afterwards. host.idle and host.idleUntil give the asynchronous loading
 * time before each check.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.main.action.FriendStore;
import com.bellebex.main.action.HelloQueries;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.action.LuckyDocuments;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.hello.HelloDoc;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.ZzFriendData;
import com.bellebex.main.dataobject.ZzHelloData;
import com.bellebex.main.dataobject.ZzMeetingData;
import com.bellebex.main.fragment.AddressBookFragmentLQ;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.topic.AboutActivity;
import com.bellebex.main.topic.ManDetailsActivityLQ;
import com.bellebex.main.util.CacheUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.UnsavedRevision;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.service.database.services.CouchbaseCommonService;
import info.calraro.service.host.manager.HostService;
import info.calraro.service.lbs.LbsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The main screen and its drawer, people, hellos and friends, the address book and the settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTest {

    @Test
    public void returningUserStartsOnMainWithOwnCardAndTheHeaderOpensTheOwnProfile() throws Exception {
        returningUser("Alice Own");
        post("Tea at noon");
        // WelcomeActivity is started from the launcher Intent, and open(MainActivity.class) below
        // asserts that the next started screen is MainActivity, so the welcome screen must route a
        // returning user straight to main.
        Robolectric.buildActivity(WelcomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        host.idle(2500);
        MainActivity main = (MainActivity) open(MainActivity.class);
        assertEquals("Alice Own", text(main, R.id.left_menu_username));
        // The description shows the company and the position joined by a slash, as card() sets
        // them.
        assertEquals("Acme/Boss", text(main, R.id.left_menu_description));

        main.findViewById(R.id.left_menu_username).performClick();
        // Clicking the user name in the drawer must start the details screen for the own card.
        ManDetailsActivityLQ own = (ManDetailsActivityLQ) open(ManDetailsActivityLQ.class);
        assertEquals("Alice Own", text(own, R.id.tv_user_name));
        // The own profile shows the infinity sign as its number and hides the hello button.
        assertEquals("\u221e", text(own, R.id.man_details_number));
        assertFalse(own.findViewById(R.id.man_details_hello).isShown());
        host.idleUntil(5000, () -> shown(own.getWindow().getDecorView()).contains("Tea at noon"));

        // with no big photo to blur, the header holds back one frame, not every one
        UnsavedRevision noBigPhoto = allhello().getExistingDocument(own().getIdentityid()).createRevision();
        // The full photo attachment is removed from the own card in allhello, so the next details
        // screen has no big photo to blur.
        noBigPhoto.removeAttachment("bigphoto.jpg");
        noBigPhoto.save();
        // Only create() runs, and the pre-draw dispatches are driven by hand.
        ManDetailsActivityLQ bare = Robolectric.buildActivity(ManDetailsActivityLQ.class, own.getIntent()).create().get();
        bare.findViewById(R.id.man_details_image).getViewTreeObserver().dispatchOnPreDraw();
        // dispatchOnPreDraw returns true when a listener cancels the frame; the first dispatch may
        // cancel, but the second must not, so a listener that keeps cancelling fails here.
        assertFalse(bare.findViewById(R.id.man_details_image).getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void mainSendsAUserWithoutAccountToLoginAndOneWithoutCardToTheCardEditor() throws Exception {
        // With no stored credentials MainActivity finishes at once and starts LoginActivity.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        app.getSharedPreferences("perfname", 0).edit().putString("username", newEmail()).commit();
        // app.onCreate makes the app read the new user name again; with no card state cached,
        // MainActivity then sends the user to the business card editor.
        app.onCreate();
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(EditBusinessCardActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void peopleGridShowsThePhotoAttachmentThroughPicasso() throws Exception {
        returningUser("Alice Own");
        person(newEmail(), "Bob Near", Color.BLUE);
        MainActivity main = openMain();
        // The photo loads asynchronously, so the host idles until the person's grid cell holds a
        // bitmap.
        host.idleUntil(10000, () -> photo(main, "Bob Near") != null);
        Bitmap photo = photo(main, "Bob Near");
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // The centre pixel must be strongly blue with little red, so the shown bitmap comes from
        // the blue photo stored for this person.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    // rows 1 and 3 (topics I took part in, favourites): CardActionsTest
    public void drawerRowsShowPeopleTopicsAndAddressBook() throws Exception {
        String me = returningUser("Alice Own");
        String bob = newEmail();
        String carol = newEmail();
        person(bob, "Bob Near", Color.BLUE);
        person(carol, "Carol Caller", Color.GREEN);
        // A hello from me to Bob goes through the app's service, and one from Carol to me is
        // written as a pull would store it.
        hello(me, bob, true);
        hello(carol, me, false);
        post("Tea at noon");

        MainActivity main = openMain();
        View content = main.findViewById(R.id.content_frame);
        // The drawer starts on the people grid, which lists Bob.
        host.idleUntil(5000, () -> shown(content).contains("Bob Near"));
        main.findViewById(R.id.tv_near_topic).performClick();
        host.idleUntil(5000, () -> shown(content).contains("Tea at noon"));
        // Drawer row 2 shows Bob again, this time in the address book.
        drawerRow(main, 2);
        host.idleUntil(5000, () -> shown(content).contains("Bob Near"));
        main.findViewById(R.id.address_book_radio3).performClick();
        // The third address book tab lists Carol, who greeted me.
        host.idleUntil(5000, () -> shown(content).contains("Carol Caller"));
    }

    @Test
    public void sayingHelloWritesTheDocumentAndTheFourthIsRefused() throws Exception {
        String me = returningUser("Alice Own");
        String bob = newEmail();
        person(bob, "Bob Near", Color.BLUE);
        ManDetailsActivityLQ details = openPerson(openMain(), "Bob Near");
        assertEquals("Bob Near", text(details, R.id.tv_user_name));
        // A hello document id joins the MD5 of the sender and then of the receiver, so repeated
        // hellos to one person update a single document.
        String id = "hello:" + Md5Util.md5(me) + ":" + Md5Util.md5(bob);
        for (int i = 1; i <= 3; i++) {
            details.findViewById(R.id.man_details_hello).performClick();
            assertEquals("打招呼成功", getTextOfLatestToast());
            // Each click raises hellonum by one in both databases.
            assertEquals(String.valueOf(i), ihello().getExistingDocument(id).getProperty("hellonum"));
            assertEquals(String.valueOf(i), allhello().getExistingDocument(id).getProperty("hellonum"));
        }
        details.findViewById(R.id.man_details_hello).performClick();
        assertEquals("超过3次限制", getTextOfLatestToast());
        // The refused fourth hello leaves the count at 3.
        assertEquals("3", ihello().getExistingDocument(id).getProperty("hellonum"));
    }

    @Test
    public void mutualHellosMakeOneFriendShownInTheAddressBook() throws Exception {
        String me = returningUser("Alice Own");
        String bob = newEmail();
        person(bob, "Bob Near", Color.BLUE);
        // Bob greeted me first, so my hello back makes the hellos mutual.
        hello(bob, me, false);
        // met once, stored as UpdateLuckyMan stores a neighbour of the location answer
        ZzMeetingData met = new ZzMeetingData();
        met.setUser_id(me);
        met.setUser_id_md5(Md5Util.md5(me));
        met.setMeeting_userid("");
        met.setMeeting_userid_md5(Md5Util.md5(bob));
        met.setCreatetimelong(System.currentTimeMillis());
        met.setCreatetimestr("");
        // The meeting record goes into ihello.
        LuckyDocuments.saveLuckyDocument(ihello(), met);
        MainActivity main = openMain();
        openPerson(main, "Bob Near").findViewById(R.id.man_details_hello).performClick();
        // The friend id puts the MD5 of my user name first and Bob's second.
        String id = "friend:" + Md5Util.md5(me) + ":" + Md5Util.md5(bob);
        host.idleUntil(5000, () -> ihello().getExistingDocument(id) != null && allhello().getExistingDocument(id) != null);
        assertEquals(bob, ihello().getExistingDocument(id).getProperty("friend_user_id"));
        // Exactly one friend document may exist for Bob, so the mutual hello must not create a
        // duplicate.
        assertEquals(1, FriendStore.queryByFriendId(ihello(), bob).run().getCount());

        openPerson(main, "Bob Near").findViewById(R.id.man_details_hello).performClick();
        assertEquals(app.getString(R.string.already_say_hello), getTextOfLatestToast());
        // The number beside Bob in the people grid is read before the drawer switches the content
        // away.
        String inGrid = besideName(main.findViewById(R.id.content_frame), "Bob Near", R.id.card_gridview_item_number);
        drawerRow(main, 2);
        host.idleUntil(5000, () -> shown(main.findViewById(R.id.content_frame)).contains("Bob Near"));
        assertEquals("1", inGrid);
        // The address book row must show the same number as the grid cell.
        assertEquals(inGrid, besideName(main.findViewById(R.id.content_frame), "Bob Near", R.id.address_book_litview_item_number));
    }

    @Test
    public void settingsEditFeedbackAboutAndExitStopsTheServices() throws Exception {
        returningUser("Alice Own");
        MainActivity main = openMain();
        // The three background services must be running before the exit can be shown to stop them.
        host.idleUntil(5000, () -> host.isRunning(CouchbaseCommonService.class) && host.isRunning(HostService.class)
                && host.isRunning(LbsService.class));
        main.findViewById(R.id.left_menu_setting).performClick();
        // A short idle lets the settings panel show before its buttons are clicked.
        host.idle(200);
        main.findViewById(R.id.user_edit_bid).performClick();
        assertEquals(EditBusinessCardActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.user_feedback).performClick();
        assertEquals("反馈服务不可用", getTextOfLatestToast());
        main.findViewById(R.id.app_about).performClick();
        assertEquals("关于邻感", text((Activity) open(AboutActivity.class), R.id.table_layout_title));

        main.findViewById(R.id.app_exist).performClick();
        // MainActivity ends the process on the quit event; this JVM must go on, so that one message is taken out.
        Field field = MainActivity.class.getDeclaredField("uiHandler");
        field.setAccessible(true);
        Handler ui = (Handler) field.get(main);
        // The quit message must be queued before it is removed, so the test fails if the exit no
        // longer posts it.
        assertTrue(ui.hasMessages(100));
        ui.removeMessages(100);
        host.idleUntil(5000, () -> !host.isRunning(CouchbaseCommonService.class) && !host.isRunning(HostService.class)
                && !host.isRunning(LbsService.class));
        // With the services stopped, MainActivity itself must be finishing.
        assertTrue(main.isFinishing());
    }

    @Test
    public void bothSettingActivitiesWorkAndLogoutClearsTheCredentials() throws Exception {
        returningUser("Alice Own");
        // Two SettingActivity classes exist; logging out from the one in the fragment package
        // starts the business card editor.
        Robolectric.buildActivity(com.bellebex.main.fragment.SettingActivity.class).setup().get()
                .findViewById(R.id.user_logout).performClick();
        assertEquals(EditBusinessCardActivity.class.getName(), next().getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.user_logout).performClick();
        // Logging out from the main package SettingActivity clears the stored user name and
        // password and finishes it.
        assertNull(app.getSharedPreferences("perfname", 0).getString("username", null));
        assertNull(app.getSharedPreferences("perfname", 0).getString("password", null));
        assertTrue(settings.isFinishing());
        app.loginOrRegister();
        // With the credentials gone, loginOrRegister must leave the app in the register state.
        assertEquals(MyApp.UserState.USER_REGISTER, MyApp.getUserState());
    }

    @Test
    public void addressBookLqShowsFriendsAndWhoGreetedMeOnItsTabs() throws Exception {
        String me = returningUser("Alice Own");
        String bob = newEmail();
        String carol = newEmail();
        person(bob, "Bob Near", Color.BLUE);
        person(carol, "Carol Caller", Color.GREEN);
        ZzFriendData friend = new ZzFriendData();
        friend.setWhoadd_userid(me);
        friend.setFriend_userid(bob);
        friend.setFriend_userid_md5(Md5Util.md5(bob));
        // The friendship is stored straight in allhello, passed as both database arguments.
        assertNotNull(FriendStore.saveFriend(allhello(), allhello(), friend));
        hello(carol, me, false);
        MainActivity main = openMain();
        View content = main.findViewById(R.id.content_frame);
        // AddressBookFragmentLQ replaces whatever the main screen put in the content frame.
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, new AddressBookFragmentLQ()).commit();
        // Its first tab lists friends only, so Carol, who just greeted me, must not appear until
        // the third tab is picked.
        host.idleUntil(5000, () -> shown(content).contains("Bob Near") && !shown(content).contains("Carol Caller"));
        main.findViewById(R.id.address_book_radio3).performClick();
        host.idleUntil(5000, () -> shown(content).contains("Carol Caller"));
    }

    // ---------------------------------------------------------------- helpers

    /** A returning user with a card: stored credentials, card state 2 and the own card, as after a fresh start. */
    private String returningUser(String name) throws Exception {
        String email = newEmail();
        // Stored credentials are what marks this user as a returning one.
        app.getSharedPreferences("perfname", 0).edit().putString("username", email).putString("password", "secret").commit();
        // Clears the first-start flag, so the welcome screen is not treated as a first launch.
        app.getSharedPreferences("first", 0).edit().putBoolean("firststart", false).commit();
        CacheUtils.saveUserCardState(app, 2);
        // app.onCreate runs again so the app picks up the seeded preferences before the own card
        // is saved.
        app.onCreate();
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        identities.initDatabases(app);
        // The own card is saved through IdentityDoc after its databases are initialised, with a
        // Done as callback.
        identities.saveIdentity(card(email, name, Color.RED), new Done());
        return email;
    }

    /** Someone else's card, as a pull brings it into allhello. */
    private void person(String email, String name, int color) throws Exception {
        // Writes the card into allhello only, where other people's cards are kept.
        IdentityStore.saveIdentity(allhello(), card(email, name, color), true);
    }

    private CIBusinessIdentityData card(String email, String name, int color) throws Exception {
        // A 60 by 60 photo in one solid colour lets a test tell people's photos apart by a pixel.
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        // The file name is the MD5 of the email, so each person gets a separate photo file in the
        // app's external files directory.
        File file = new File(app.getExternalFilesDir(null), Md5Util.md5(email) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        CIBusinessIdentityData card = new CIBusinessIdentityData();
        card.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
        card.setUser_id(email);
        card.setName(name);
        card.setCompany("Acme");
        card.setPosition("Boss");
        card.setIndustry("Tea");
        card.setIsdefault(true);
        // Both the full and the small photo path point to the same file.
        card.setBigphotorespath(file.getPath());
        card.setBigphotorespathsmall(file.getPath());
        return card;
    }

    private CICommonIdentityData own() {
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        // The IdentityDoc databases are initialised before the own identity is read.
        identities.initDatabases(app);
        return identities.getOwnIdentity(app);
    }

    /** A hello: mine through HelloDocImpl, someone else's as the pull of the hellos to me brings it into allhello. */
    private void hello(String from, String to, boolean mine) {
        ZzHelloData hello = new ZzHelloData();
        hello.setSayhello_user_id(from);
        hello.setHelloto_user_id(to);
        hello.setHellonum(1);
        if (mine) {
            HelloDoc hellos = ServiceFactory.create(HelloDoc.class);
            hellos.initDatabases(app);
            // sendHello must report success, or the test fails at setup.
            assertTrue(hellos.sendHello(hello, new Done()));
        } else {
            // Someone else's hello goes into allhello as both database arguments, and the save
            // must return a non-null result.
            assertNotNull(HelloQueries.saveHello(allhello(), allhello(), hello));
        }
    }

    /** Posts a message card of mine through CardDocImpl; returns the card's id. */
    private String post(String text) {
        // The message card is built from MyApp.profileData and the own card, so returningUser must
        // have run first.
        CCMessageCardData card = new CCMessageCardData(MyApp.profileData, own());
        card.setText(text);
        CardService cards = ServiceFactory.create(CardService.class);
        cards.init(app);
        cards.refreshCard(card, new Done());
        return card.getCard_id();
    }

    private Intent next() {
        // Each call removes the Intent it returns from the queue, so consecutive calls see
        // consecutive started screens.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the screen the app has just started, with the app's own Intent. */
    private Object open(Class<? extends Activity> cls) {
        Intent intent = next();
        // Fails unless the screen the app started next is of the expected class.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Object screen = Robolectric.buildActivity(cls, intent).setup().get();
        // A short idle lets the new screen load asynchronously before it is read.
        host.idle(300);
        return screen;
    }

    private MainActivity openMain() {
        // Built without an Intent, like a plain launch of MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle(300);
        return main;
    }

    /** Taps the person in the people grid (drawer row 0) and opens the screen the app starts for it. */
    private ManDetailsActivityLQ openPerson(MainActivity main, String name) {
        drawerRow(main, 0);
        host.idleUntil(5000, () -> shown(main.findViewById(R.id.content_frame)).contains(name));
        GridView grid = grid(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every visible cell that shows the name is clicked, and the adapter position is the
            // first visible position plus the child index, since the grid's children only cover
            // the visible rows.
            if (shown(grid.getChildAt(i)).contains(name)) {
                grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
            }
        }
        return (ManDetailsActivityLQ) open(ManDetailsActivityLQ.class);
    }

    private Bitmap photo(MainActivity main, String name) {
        GridView grid = grid(main);
        // Returns null until the grid exists and the person's cell holds a BitmapDrawable, so it
        // can be polled by idleUntil.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.card_gridview_item_image);
            if (shown(grid.getChildAt(i)).contains(name) && image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private void drawerRow(MainActivity main, int row) {
        ListView menu = main.findViewById(R.id.left_menu_listview);
        // The row's own item id is passed, as a real tap would deliver it.
        menu.performItemClick(menu.getChildAt(row), row, menu.getItemIdAtPosition(row));
        host.idle(200);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts a person sees under the view. */
    private static String shown(View view) {
        StringBuilder texts = new StringBuilder();
        // isShown is false for a view inside a hidden parent, so hidden subtrees add no text; each
        // text ends in a newline and callers search the result with contains.
        if (view.isShown() && view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The text of the view with the id in the smallest row or cell that shows the name. */
    private static String besideName(View view, String name, int id) {
        // Children are searched first, so the deepest view that both holds the id and shows the
        // name wins, which is the smallest matching row or cell.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = besideName(((ViewGroup) view).getChildAt(i), name, id);
            if (found != null) {
                return found;
            }
        }
        TextView beside = view.findViewById(id);
        // A view that lacks the id, or whose shown text lacks the name, gives null so the search
        // goes on.
        return beside != null && shown(view).contains(name) ? beside.getText().toString() : null;
    }

    /** The people grid that is shown. */
    private static GridView grid(View view) {
        // Returns the first shown GridView found depth first, or null when none is shown.
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static GridView grid(MainActivity main) {
        return grid(main.findViewById(R.id.content_frame));
    }

    private Database ihello() {
        return CouchbaseManager.getInstance(app).getiHello();
    }

    private Database allhello() {
        return CouchbaseManager.getInstance(app).getAllHello();
    }
}
