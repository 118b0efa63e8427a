/*
 * Drives the business and social card editors end to end under Robolectric. A test user is
 * planted, a photo comes from a fake album or a fake camera, it is cropped in CutActivity and the
 * form is submitted. Results are then checked in both Couchbase databases, in the cached card
 * state and in the activities the app started. newUser must run first, since it registers the
 * Media provider and mounts storage before any picture file is written. fromAlbum and fromCamera
 * return the crop Intent that crop consumes, and the generated picture encodes its own coordinates
 * in its colours, so a cropped pixel shows where it came from.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.personal.EditSocialCardActivity;
import com.bellebex.main.picture.CutActivity;
import com.bellebex.main.picture.SelectPictureActivity;
import com.bellebex.main.util.CacheUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.weimi.viewlib.photoview.CutImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My cards: the business and the social card with a photo from the album or the camera, cropped. */
public class CardsTest extends AppTest {
    /**
     * Width and height in pixels of the generated source picture; writePicture builds its gradient
     * over this side and assertSource divides by it to turn colours back into coordinates, so both
     * stay in step.
     */
    private static final int SIDE = 600;

    @Test
    public void newUserSavesBusinessCardAndLandsOnMain() throws Exception {
        String user = newUser();
        // Passing true adds the extra that makes the editor start MainActivity after a successful
        // save, which started(MainActivity.class) checks below.
        EditBusinessCardActivity editor = open(EditBusinessCardActivity.class, true);
        crop(editor, fromAlbum(editor, R.id.sdcard_thumb));
        type(editor, R.id.sdcard_name, "Li Lei");
        type(editor, R.id.sdcard_company, "Acme");
        type(editor, R.id.sdcard_position, "CTO");
        type(editor, R.id.sdcard_industry, "IT");
        editor.findViewById(R.id.sdcard_submit).performClick();

        // The save finishes asynchronously, so the host idles until the latest toast is the
        // success text before any stored value is read.
        host.idleUntil(10000, () -> "保存商业名片成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(started(MainActivity.class));
        // The id joins the card type prefix with the MD5 of the user name, so each user has one
        // business card document; the edit below reuses this id and must update that same
        // document.
        String id = "identity:BUSINESS_" + Md5Util.md5(user);
        // The card must appear in both databases that databases() returns; a card written to only
        // one of them fails here.
        for (Database db : databases()) {
            Document doc = db.getExistingDocument(id);
            assertEquals("Acme", doc.getProperty("company"));
            assertEquals("true", doc.getProperty("isdefault"));
            for (String name : new String[]{"bigphoto.jpg", "bigphoto_s.jpg"}) {
                // decodeStream returns null for bytes that are not an image, so this catches an
                // empty or corrupt photo attachment, for both the full and the small variant.
                assertNotNull(name, BitmapFactory.decodeStream(doc.getCurrentRevision().getAttachment(name).getContent()));
            }
        }
        // 2 is the card state the app caches once a card exists, the same value MainScreenTest
        // seeds for a returning user.
        assertEquals(2, CacheUtils.getUserCardState(app));
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        // The IdentityDoc from ServiceFactory has its databases initialised before it is queried.
        identities.initDatabases(app);
        assertNotNull("the own card with its photos inlined", identities.getOwnIdentityWithPhotos(app).getBigphotostrsmall());

        // editing (as from the settings): the card shows its values, and the change updates the document
        EditBusinessCardActivity again = open(EditBusinessCardActivity.class, false);
        // The reopened editor must be filled from the stored card, not start empty.
        assertEquals("Li Lei", ((EditText) again.findViewById(R.id.sdcard_name)).getText().toString());
        type(again, R.id.sdcard_company, "Acme Ltd");
        again.findViewById(R.id.sdcard_submit).performClick();
        // Without the goto-main extra the editor finishes itself and returns RESULT_OK instead of
        // starting MainActivity.
        host.idleUntil(10000, again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        for (Database db : databases()) {
            assertEquals("Acme Ltd", db.getExistingDocument(id).getProperty("company"));
            // The edit supplies no new photo, so the small photo attachment must survive the
            // update.
            assertNotNull(db.getExistingDocument(id).getCurrentRevision().getAttachment("bigphoto_s.jpg"));
        }
    }

    @Test
    public void cardWithEmptyFieldIsRefused() throws Exception {
        String user = newUser();
        // The company field is left empty on purpose, and no photo has been picked yet.
        EditBusinessCardActivity editor = open(EditBusinessCardActivity.class, true);
        type(editor, R.id.sdcard_name, "Li Lei");
        type(editor, R.id.sdcard_position, "CTO");
        type(editor, R.id.sdcard_industry, "IT");
        editor.findViewById(R.id.sdcard_submit).performClick();
        // With both a photo and a field missing, the photo check answers first, so the editor
        // checks the photo before the text fields.
        assertEquals("需要选择头像", ShadowToast.getTextOfLatestToast());

        // Once the photo is supplied, the same submit is refused on the empty company field
        // instead.
        crop(editor, fromCamera(editor, R.id.sdcard_thumb));
        editor.findViewById(R.id.sdcard_submit).performClick();
        assertEquals("需要输入公司名称", ShadowToast.getTextOfLatestToast());
        for (Database db : databases()) {
            assertNull(db.getExistingDocument("identity:BUSINESS_" + Md5Util.md5(user)));
        }
        // Neither refusal may start MainActivity; started() drains the queue of started intents
        // while it looks.
        assertFalse(started(MainActivity.class));
    }

    @Test
    public void socialCardIsSavedAsDefault() throws Exception {
        String user = newUser();
        // Opened without the goto-main extra, so success shows as RESULT_OK on the editor itself.
        EditSocialCardActivity editor = open(EditSocialCardActivity.class, false);
        crop(editor, fromCamera(editor, R.id.dcard_thumb));
        type(editor, R.id.dcard_name, "Lily");
        type(editor, R.id.dcard_like, "chess");
        type(editor, R.id.dcard_qianming, "hello");
        editor.findViewById(R.id.dcard_submit).performClick();

        // The result is read right after the click with no idling, so this save path has to
        // complete on the spot.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String id = "identity:SOCIAL_" + Md5Util.md5(user);
        for (Database db : databases()) {
            Document doc = db.getExistingDocument(id);
            // The like field is stored under the property name interest.
            assertEquals("chess", doc.getProperty("interest"));
            assertNotNull(doc.getCurrentRevision().getAttachment("bigphoto.jpg"));
            assertNotNull(doc.getCurrentRevision().getAttachment("bigphoto_s.jpg"));
        }
        // the ticked "default" box makes the social card the default one
        assertEquals("true", databases()[0].getExistingDocument(id).getProperty("isdefault"));
    }

    @Test
    public void cutActivityReturnsTheFramedPart() throws Exception {
        newUser();
        EditBusinessCardActivity editor = open(EditBusinessCardActivity.class, true);
        // The crop Intent the editor starts after the camera step; here it is run directly and its
        // result is never handed back to the editor.
        Intent cut = fromCamera(editor, R.id.sdcard_thumb);
        CutActivity cutter = Robolectric.buildActivity(CutActivity.class, cut).setup().get();
        CutImageView view = (CutImageView) cutter.findViewById(R.id.CutImageView);
        cutter.findViewById(R.id.btn_cut).performClick();
        // The result path arrives as a file URI string, and stripping the scheme leaves a plain
        // path for decodeFile.
        String path = shadowOf(cutter).getResultIntent().getStringExtra("image_path").replace("file://", "");
        Bitmap part = BitmapFactory.decodeFile(path);

        // the frame (144 dp, centred) over the picture shown fitted into the view
        float scale = Math.min(view.getWidth(), view.getHeight()) / (float) SIDE;
        // The picture is fitted by the shorter view side, so scale is view pixels per source
        // pixel, and the 144 dp frame divided by it is the frame side in source pixels; with
        // density 1 and a 480-pixel view, scale is 0.8, side 180 and left (600-180)/2 = 210.
        int side = Math.round(144 * app.getResources().getDisplayMetrics().density / scale);
        int left = (SIDE - side) / 2;
        // A tolerance of 2 pixels allows for rounding in the frame-to-source conversion.
        assertEquals(side, part.getWidth(), 2);
        assertEquals(side, part.getHeight(), 2);
        // Pixels are sampled 2 or 3 pixels inside three corners, away from the edge, and each must
        // come from the matching corner of the frame in the source.
        assertSource(left, left, part.getPixel(2, 2));
        assertSource(left + side, left, part.getPixel(part.getWidth() - 3, 2));
        assertSource(left, left + side, part.getPixel(2, part.getHeight() - 3));
    }

    /** Red grows with x, green with y: a pixel tells where in the source it came from. */
    private static void assertSource(int x, int y, int pixel) {
        // Red sits in bits 16 to 23 and is scaled back to a coordinate by SIDE/255, so red 85
        // gives 85*600/255 = 200; the tolerance of 8 covers the 255-level steps of about 2.35
        // source pixels each plus JPEG error.
        assertEquals("x", x, ((pixel >> 16) & 0xff) * SIDE / 255f, 8);
        assertEquals("y", y, ((pixel >> 8) & 0xff) * SIDE / 255f, 8);
    }

    private static void writePicture(File file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < SIDE; x++) {
            for (int y = 0; y < SIDE; y++) {
                // Integer division maps x from 0..599 onto red 0..254 (x = 300 gives 127), green
                // follows y the same way, alpha is opaque and blue is zero.
                picture.setPixel(x, y, 0xff000000 | (x * 255 / SIDE) << 16 | (y * 255 / SIDE) << 8);
            }
        }
        // The parent directory (DCIM or the camera output folder) may not exist in the test file
        // system yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Full JPEG quality keeps the colour gradient close enough for assertSource's
            // tolerance.
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** A new user's credentials, as RegisterActivity stores them. */
    private String newUser() {
        // Registers the fake Media provider under the MediaStore authority, so the app's album
        // queries, inserts and calls reach it; the mounted state lets the external storage paths
        // be used.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String user = newEmail();
        // Credentials go both into the shared preferences under the resource-named keys and into
        // MyApp.profileData, so code reading either source sees the same user.
        app.getSharedPreferences(app.getString(R.string.perfname), 0).edit()
                .putString(app.getString(R.string.username), user)
                .putString(app.getString(R.string.password), "secret").commit();
        MyApp.profileData.setUser_id(user);
        MyApp.profileData.setPassword("secret");
        return user;
    }

    private <T extends Activity> T open(Class<T> cls, boolean gotoMain) {
        Intent intent = new Intent(app, cls);
        if (gotoMain) {
            intent.putExtra("if_goto_main_activity", true);
        }
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Whether the app has started an activity of this class since the last look. */
    private boolean started(Class<?> cls) {
        // getNextStartedActivity removes each Intent it returns, so the loop consumes the queue up
        // to the first match, and a later call no longer sees those intents.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (new ComponentName(app, cls).equals(next.getComponent())) {
                return true;
            }
        }
        return false;
    }

    private Database[] databases() {
        CouchbaseManager cbl = CouchbaseManager.getInstance(app);
        // ihello comes first and allhello second; socialCardIsSavedAsDefault reads index 0.
        return new Database[]{cbl.getiHello(), cbl.getAllHello()};
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void pick(Activity editor, int thumbId, int item) {
        editor.findViewById(thumbId).performClick();
        // The thumbnail click opens a chooser dialog; fromAlbum clicks item 0 and fromCamera item
        // 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Picks the one picture of the album (a MediaStore row and its file); returns what the editor starts next. */
    private Intent fromAlbum(Activity editor, int thumbId) throws Exception {
        // The file lives in the public DCIM directory, and its path goes into the DATA column, the
        // only value the Media provider keeps from an insert.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "album.jpg");
        writePicture(file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        pick(editor, thumbId, 0);
        // Robolectric does not run the started picker, so the test builds SelectPictureActivity
        // itself from the same Intent.
        Intent select = shadowOf(editor).getNextStartedActivityForResult().intent;
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class, select).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridView);
        // The album holds exactly one picture, so it is the first cell of the grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_finish).performClick();
        // Hands the picker's result back to the editor as if the picker returned; the editor
        // reacts by starting the crop, whose Intent is returned.
        shadowOf(editor).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** Takes a photo: the picture is written where the app asked the camera to put it. */
    private Intent fromCamera(Activity editor, int thumbId) throws Exception {
        pick(editor, thumbId, 1);
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The camera step must ask for an image capture, and the output location is read from
        // EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        writePicture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result carries no data Intent, since the camera wrote the picture to the agreed
        // file.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** Crops in CutActivity as the editor opened it and hands the result back. */
    private void crop(Activity editor, Intent cut) {
        // A flow that skipped the crop step fails here, as its next Intent would target another
        // class.
        assertEquals(CutActivity.class.getName(), cut.getComponent().getClassName());
        CutActivity cutter = Robolectric.buildActivity(CutActivity.class, cut).setup().get();
        cutter.findViewById(R.id.btn_cut).performClick();
        // Clicking the cut button must finish CutActivity, otherwise its result would never reach
        // the editor.
        assertTrue(cutter.isFinishing());
        shadowOf(editor).receiveResult(cut, shadowOf(cutter).getResultCode(), shadowOf(cutter).getResultIntent());
    }

    /**
     * Plays Android's media provider: the album's rows, and the scan Android runs on the file an app
     * (targeting API < 30) hands to the camera, answered with that file itself.
     */
    public static class Media extends ContentProvider {
        /**
         * Each row holds the file path, a date modified of 0 and the bucket DCIM, in the column
         * order query() declares.
         */
        private final List<Object[]> rows = new ArrayList<>();

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{values.getAsString(MediaStore.Images.Media.DATA), 0, "DCIM"});
            // The new row's id is the 1-based count of rows, appended to the given URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            // Projection, selection and sort are ignored: every inserted row is returned.
            rows.forEach(cursor::addRow);
            return cursor;
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Any method name gets the same answer, the argument path wrapped as a file Uri under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true is what lets Robolectric finish setting up the provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
