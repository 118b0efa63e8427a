/*
 * Exercises the four post screens (message, ask, activity, project) reached from the nearby topic
 * list. Pictures come either from a camera intent, whose output file is found through the Album
 * provider, or from the two-step album picker. Publishing must then list a card document in the
 * fragment that also exists in the iHello database. Album serves MediaStore's image rows from an
 * in-memory SQLite table, and fillAlbum gives it two pictures before each test. Other tests check
 * the refusal toasts for missing or invalid fields, and that an unsent draft survives destroying
 * its screen until cleared.
 */
package com.bellebex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.fragment.NearTopicFragmentLQ;
import com.bellebex.main.posting.PostAskActivity;
import com.bellebex.main.posting.PostHuodongActivity;
import com.bellebex.main.posting.PostMessageActivity;
import com.bellebex.main.posting.PostProjectActivity;
import com.bellebex.main.pull.library.PullToRefreshListView;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.picture.view.ImageBucketChooseActivity;
import com.bellebex.picture.view.ImageChooseActivity;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;
import info.calraro.service.lbs.LocationInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostingTest extends AppTest {

    /** MediaStore's pictures: the test's rows and the files scanned when an app hands the camera a file Uri. */
    public static class Album extends ContentProvider {
        /**
         * Created with a null path, so the table lives only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only _id plus the two columns row() fills: file path and bucket name.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: every query reads the one images table.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended; the camera shot after
            // fillAlbum's two rows gets id 3, and fromCamera reads that last segment back as _id.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Inserts a row for the given file path and returns its new content uri under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(new File(path))));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type, delete or update is supported; these report nothing done.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Email of the signed-in user, set by signIn and matched against each listed card's user_id.
     */
    private String user;

    /** A signed-in user with a business card (written as EditBusinessCardActivity does) and a location fix. */
    private void signIn() throws Exception {
        user = newEmail();
        // Credentials go straight into the preferences, with no register screen involved.
        app.getSharedPreferences(app.getString(R.string.perfname), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.username), user).putString(app.getString(R.string.password), "pw").commit();
        app.enterNeedWifi();
        // The card's photos must be a real JPEG file, written under the app's external files
        // folder.
        String photo = new File(app.getExternalFilesDir(null), "me.jpg").getPath();
        jpeg(new FileOutputStream(photo));
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        identities.initDatabases(app);
        CIBusinessIdentityData card = new CIBusinessIdentityData();
        card.setUser_id(user);
        card.setName("Ann");
        card.setCompany("Acme");
        card.setPosition("CTO");
        card.setIndustry("IT");
        card.setIsdefault(true);
        card.setBigphotorespath(photo);
        card.setBigphotorespathsmall(photo);
        // A failed save throws from the callback, failing the test at once.
        identities.saveIdentity(card, new CallbackAdapter() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String reason) {
                throw new AssertionError("card not saved");
            }
        });
        // Sets the app's identity type to business.
        identities.setIdentityType(app, CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
        LocationInfo here = new LocationInfo();
        here.setLati(31.23);
        here.setLongi(121.47);
        // Fixed location 31.23, 121.47; card() later checks every post carries exactly these as
        // lati and longi, within 1e-9.
        MyApp.currentLocation = here;
    }

    /** Two pictures in the album. */
    @Before
    public void fillAlbum() throws Exception {
        // Registers Album for the media authority before any insert, so each test starts with an
        // empty table, then gets rows 1 and 2.
        Robolectric.setupContentProvider(Album.class, "media");
        for (int i = 0; i < 2; i++) {
            // Both files sit in the public Pictures folder, so they share a single bucket.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album" + i + ".jpg");
            file.getParentFile().mkdirs();
            jpeg(new FileOutputStream(file));
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(file));
        }
    }

    private static ContentValues row(File file) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        // The bucket name is the parent folder's name, Pictures for the album files.
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        return row;
    }

    private static void jpeg(OutputStream out) throws Exception {
        // A 64×48 bitmap filled with one colour, compressed at quality 90, gives a small valid
        // JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        // The try closes the caller's stream even if compression fails; callers pass freshly
        // opened streams.
        try (out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** NearTopicFragmentLQ in an activity, as the main screen's pager shows it. */
    private NearTopicFragmentLQ topics() {
        // A plain activity hosts the fragment; commitNow makes its view exist before callers look
        // up the list.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NearTopicFragmentLQ fragment = new NearTopicFragmentLQ();
        home.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private List<Document> rows(NearTopicFragmentLQ fragment) {
        // Items that are not Documents are skipped.
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.near_topic_listview)).getRefreshableView();
        List<Document> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Document) {
                rows.add((Document) list.getAdapter().getItem(i));
            }
        }
        return rows;
    }

    /** Opens a post screen through the topic list's add button and publish popup. */
    private Activity open(NearTopicFragmentLQ fragment, int option) {
        // The add button opens a popup; the chosen option starts the post screen, which is then
        // built for real from the started intent.
        fragment.getView().findViewById(R.id.near_topic_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Resolves the activity class named in the intent's component; a missing class fails
            // the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View addCellPopup(Activity post, int gridId) {
        GridView grid = post.findViewById(gridId);
        // The last grid cell is the add cell; clicking it opens the popup with camera and album
        // choices.
        shadowOf(grid).performItemClick(grid.getAdapter().getCount() - 1);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** One picture taken with the camera the screen asks for. */
    private static void fromCamera(Activity post, int gridId) throws Exception {
        addCellPopup(post, gridId).findViewById(R.id.item_popupwindows_camera).performClick();
        // The screen must have started ACTION_IMAGE_CAPTURE for a result, with an EXTRA_OUTPUT
        // uri.
        Intent capture = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's last segment is the Album row id; its _data column gives the file the
        // camera would fill, and a JPEG is written there.
        try (Cursor row = post.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "_id = ?", new String[]{output.getLastPathSegment()}, null)) {
            row.moveToFirst();
            jpeg(new FileOutputStream(row.getString(0)));
        }
        // RESULT_OK with no data: the picture is at the uri the screen chose.
        shadowOf(post).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** One picture chosen from the album: bucket list, then the bucket's pictures. */
    private static void fromAlbum(Activity post, int gridId) {
        addCellPopup(post, gridId).findViewById(R.id.item_popupwindows_Photo).performClick();
        // The flow is nested: the post screen starts the bucket list for a result, and that starts
        // the image grid for a result; results are passed back by hand, innermost first.
        Intent toBuckets = shadowOf(post).getNextStartedActivityForResult().intent;
        ImageBucketChooseActivity buckets = Robolectric.buildActivity(ImageBucketChooseActivity.class, toBuckets).setup().get();
        // Index 0 picks the first listed bucket.
        shadowOf((ListView) buckets.findViewById(R.id.listview)).performItemClick(0);
        Intent toImages = shadowOf(buckets).getNextStartedActivityForResult().intent;
        // Built from a parceled copy so the image screen does not share extras objects with the
        // bucket screen.
        ImageChooseActivity choose = Robolectric.buildActivity(ImageChooseActivity.class, parceled(toImages)).setup().get();
        // Index 1 picks the second picture, then the action button returns the choice.
        shadowOf((GridView) choose.findViewById(R.id.gridview)).performItemClick(1);
        choose.findViewById(R.id.action).performClick();
        ShadowActivity chosen = shadowOf(choose);
        shadowOf(buckets).receiveResult(toImages, chosen.getResultCode(), chosen.getResultIntent());
        shadowOf(post).receiveResult(toBuckets, shadowOf(buckets).getResultCode(), shadowOf(buckets).getResultIntent());
    }

    /** The intent as Android delivers it to another activity: a copy, extras included (Robolectric hands on the same objects). */
    private static Intent parceled(Intent sent) {
        // Writing and reading back through a Parcel yields a new Intent with new extras;
        // setDataPosition(0) rewinds before reading.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks a date in the activity screen's time dialog, a year from now or a year ago. */
    private static void pickTime(Activity post, int years) {
        // The time field reacts to a touch-down rather than a click; a single event at 0,0 is
        // enough.
        post.findViewById(R.id.post_huodong_time).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Sets day 1 of the current month in the target year, so +1 lies ahead and -1 lies in the
        // past.
        Calendar when = Calendar.getInstance();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR) + years, when.get(Calendar.MONTH), 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work the dialog posted, so the chosen date reaches the screen before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void publish(Activity post) {
        // Publishing completes asynchronously; success means the screen finishes within 20 s.
        post.findViewById(R.id.table_layout_publish).performClick();
        host.idleUntil(20000, post::isFinishing);
    }

    /** The card of the given type in the topic list, checked to be the same in both databases. */
    private Document card(NearTopicFragmentLQ fragment, String cardtype) {
        // If several rows share the type, the last one is kept; the test posts one of each.
        Document found = null;
        for (Document row : rows(fragment)) {
            if (cardtype.equals(row.getProperty("cardtype"))) {
                found = row;
            }
        }
        assertNotNull(cardtype, found);
        Database ihello = CouchbaseManager.getInstance(app).getiHello();
        // The listed document and the same id read from iHello must both hold type card, its own
        // id as card_id, user, name, the signIn location and two image attachments.
        for (Document doc : new Document[]{found, ihello.getExistingDocument(found.getId())}) {
            assertEquals("card", doc.getProperty("type"));
            assertEquals(found.getId(), doc.getProperty("card_id"));
            assertEquals(user, doc.getProperty("user_id"));
            assertEquals("Ann", doc.getProperty("name"));
            assertEquals(31.23, ((Number) doc.getProperty("lati")).doubleValue(), 1e-9);
            assertEquals(121.47, ((Number) doc.getProperty("longi")).doubleValue(), 1e-9);
            List<String> names = doc.getCurrentRevision().getAttachmentNames();
            // Two attachments, one per picture added; the failure message lists every name.
            assertTrue(names.toString(), names.contains("cardimage0.jpg") && names.contains("cardimage1.jpg"));
        }
        return found;
    }

    @Test
    public void eachPostTypeIsWrittenToBothDatabasesAndListed() throws Exception {
        // Sign-in and location come before the fragment is built.
        signIn();
        NearTopicFragmentLQ topics = topics();

        // Every post gets one camera and one album picture, which is why card() expects two
        // attachments.
        Activity post = open(topics, R.id.tv_post_message);
        fromCamera(post, R.id.post_sun_gridView);
        fromAlbum(post, R.id.post_sun_gridView);
        type(post, R.id.post_sun_title, "Sunny day");
        publish(post);

        post = open(topics, R.id.tv_post_ask);
        fromCamera(post, R.id.post_ask_titlegridView);
        fromAlbum(post, R.id.post_ask_titlegridView);
        type(post, R.id.post_ask_title, "Where to eat?");
        publish(post);

        post = open(topics, R.id.tv_post_activity);
        fromCamera(post, R.id.post_huodong_gridview);
        fromAlbum(post, R.id.post_huodong_gridview);
        type(post, R.id.post_huodong_name, "Hike");
        // A date a year ahead passes the time check.
        pickTime(post, 1);
        type(post, R.id.post_huodong_address, "Hill");
        type(post, R.id.post_huodong_price, "10");
        type(post, R.id.post_huodong_message, "Come along");
        publish(post);

        post = open(topics, R.id.tv_post_project);
        fromCamera(post, R.id.post_project_gridview);
        fromAlbum(post, R.id.post_project_gridview);
        type(post, R.id.post_project_name, "Rocket");
        type(post, R.id.post_project_hangye, "Space");
        type(post, R.id.post_project_message, "To the moon");
        type(post, R.id.post_project_team, "5");
        type(post, R.id.post_project_address, "Pad 39");
        type(post, R.id.post_project_price, "A round");
        publish(post);

        // Waits until exactly four documents are listed, one per post type.
        host.idleUntil(10000, () -> rows(topics).size() == 4);
        assertEquals("Sunny day", card(topics, "card_message").getProperty("text"));
        assertEquals("Where to eat?", card(topics, "card_question").getProperty("text"));
        Document activity = card(topics, "card_activity");
        assertEquals("Hike", activity.getProperty("activityname"));
        assertEquals("Hill", activity.getProperty("location"));
        Document project = card(topics, "card_project");
        assertEquals("Rocket", project.getProperty("projectname"));
        assertEquals("Space", project.getProperty("industrycategory"));
    }

    private ActivityController<? extends Activity> screen(Class<? extends Activity> cls) {
        // Builds a post screen directly, with no topic list or signed-in user.
        return Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A refused publish shows the given toast and leaves the screen open.
     */
    private static void refused(Activity post, String message) {
        post.findViewById(R.id.table_layout_publish).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }

    @Test
    public void postWithoutPictureOrRequiredFieldIsRefused() throws Exception {
        // Message screen: a picture but no description is refused.
        Activity post = screen(PostMessageActivity.class).get();
        fromCamera(post, R.id.post_sun_gridView);
        refused(post, "需要输入描述");

        post = screen(PostAskActivity.class).get();
        // Ask screen: a title but no picture.
        type(post, R.id.post_ask_title, "Where to eat?");
        refused(post, "请选择至少一张照片");

        post = screen(PostHuodongActivity.class).get();
        // This name is 19 characters and is refused by the name-length rule; "Hike" passes.
        type(post, R.id.post_huodong_name, "A walk in the hills");
        refused(post, "名称不能超过15个字");
        type(post, R.id.post_huodong_name, "Hike");
        // A past date gets a toast when picked and a different toast when publishing.
        pickTime(post, -1);
        assertEquals("时间不能早于当前", ShadowToast.getTextOfLatestToast());
        refused(post, "时间不能早于当前时间");
        pickTime(post, 1);
        type(post, R.id.post_huodong_address, "Hill");
        type(post, R.id.post_huodong_price, "10");
        type(post, R.id.post_huodong_message, "Come along");
        // All text filled but no picture, so the picture toast is what remains.
        refused(post, "请选择至少一张照片");

        post = screen(PostProjectActivity.class).get();
        // Every project field gets "x", leaving only the missing picture.
        for (int id : new int[]{R.id.post_project_name, R.id.post_project_hangye, R.id.post_project_message,
                R.id.post_project_team, R.id.post_project_address, R.id.post_project_price}) {
            type(post, id, "x");
        }
        refused(post, "请选择至少一张照片");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void draftSurvivesLeavingAndReopeningUntilCleared() throws Exception {
        // Parallel arrays: screen i, its title field and its picture grid.
        Class<? extends Activity>[] screens = new Class[]{PostMessageActivity.class, PostAskActivity.class, PostHuodongActivity.class, PostProjectActivity.class};
        int[] titles = {R.id.post_sun_title, R.id.post_ask_title, R.id.post_huodong_name, R.id.post_project_name};
        int[] grids = {R.id.post_sun_gridView, R.id.post_ask_titlegridView, R.id.post_huodong_gridview, R.id.post_project_gridview};
        for (int i = 0; i < screens.length; i++) {
            ActivityController<? extends Activity> screen = screen(screens[i]);
            // A title and one camera picture make the draft; destroying the screen must keep both.
            type(screen.get(), titles[i], "Draft " + i);
            fromCamera(screen.get(), grids[i]);
            screen.pause().stop().destroy();

            screen = screen(screens[i]);
            assertEquals("Draft " + i, text(screen.get(), titles[i]));
            // Two cells: the restored picture plus the add cell.
            assertEquals(2, ((GridView) screen.get().findViewById(grids[i])).getAdapter().getCount());
            // Clear empties the draft, so the next open shows an empty title and only the add
            // cell.
            screen.get().findViewById(R.id.btn_clear_tmp).performClick();
            screen.pause().stop().destroy();

            screen = screen(screens[i]);
            assertEquals("", text(screen.get(), titles[i]));
            assertEquals(1, ((GridView) screen.get().findViewById(grids[i])).getAdapter().getCount());
        }
    }
}
