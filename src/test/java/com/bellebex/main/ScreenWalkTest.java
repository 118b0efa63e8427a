/*
 * Walks the app as a user would, one touch at a time, from the launcher Intent. The splash first
 * leads to sign-in and registration. With a stored returning user it then leads to the main
 * screen, whose drawer rows, settings, card editor, nearby list, topic screen and posting popups
 * are opened in turn. Each screen reached is built by next from the Intent the previous one
 * started, idled, and checked by laidOut. tap sends a down and an up at a view's middle through
 * its window root and then draws frames. The main window's root is kept for the whole walk, so
 * later steps tap it again after other screens were opened.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.posting.PostHuodongActivity;
import com.bellebex.main.posting.PostMessageActivity;
import com.bellebex.main.topic.AboutActivity;
import com.bellebex.main.topic.ManDetailsActivityLQ;
import com.bellebex.main.topic.MessageActivityLQ;
import com.bellebex.main.util.CacheUtils;
import com.bellebex.picture.view.ImageBucketChooseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import info.calraro.MyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens on a phone of 360 by 740 dp, walked by touch from the first screen (sign-in, drawer rows,
 * tabs, lists, popups and dialogs): every control and text a screen shows has a size and lies whole on
 * the screen or in its scrolling list, every picture shows, and each touch reaches the control it aims at.
 */
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest extends AppTest {

    @Test
    public void everyScreenWithinReachIsLaidOutAndAnswersTouches() throws Exception {
        // The launcher's Intent for the package, used for both launches so the splash starts as
        // from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // 2500 ms lets the splash's timed start happen; with no user stored yet it must lead to
        // LoginActivity.
        show(Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get(), 2500);
        tap(next(LoginActivity.class), R.id.login_register);
        // tap returns the screen it touched, so the cancel button's effect is read straight off
        // it: RegisterActivity must finish.
        assertTrue(tap(next(RegisterActivity.class), R.id.table_layout_cancel).isFinishing());

        // Stores a returning user and a card, so the second launch of the same splash leads to
        // MainActivity instead.
        returningUser();
        show(Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get(), 2500);
        View root = next(MainActivity.class).getWindow().getDecorView();
        // Rows 0 to 3 are the first four children of the drawer list and row 4 is the settings
        // entry; each pass opens the drawer with the menu button and checks it is open before
        // touching the row.
        for (int row = 0; row < 5; row++) {
            tap(find(root, R.id.table_layout_menu));
            assertTrue(MainActivity.drawerLayout.isDrawerOpen(Gravity.START));
            laidOut(root);
            View item = row < 4 ? ((ViewGroup) find(root, R.id.left_menu_listview)).getChildAt(row) : find(root, R.id.left_menu_setting);
            // List rows carry their label in a title child, while the settings entry is itself a
            // TextView.
            String label = ((TextView) (row < 4 ? item.findViewById(R.id.menu_listview_item_title) : item)).getText().toString();
            tap(item);
            View title = find(root, R.id.table_layout_title);
            // Row 0 is judged by its shown ll_near panel, as find returns only shown views; every
            // other row must end the title bar text with its own label.
            assertTrue(label, row == 0 ? find(root, R.id.ll_near) != null : ((TextView) title).getText().toString().endsWith(label));
            // Row 2 also shows a radio group; touching its third button must leave that button
            // checked.
            if (row == 2) {
                tap(find(root, R.id.address_book_radio3));
                assertTrue(((RadioButton) find(root, R.id.address_book_radio3)).isChecked());
            }
            laidOut(root);
        }
        // After the loop the settings row is open, so its about entry is on the main window.
        tap(find(root, R.id.app_about));
        assertTrue(tap(next(AboutActivity.class), R.id.table_layout_cancel).isFinishing());
        // The card editor's thumbnail opens a dialog, which is checked as a screen of its own.
        tap(find(root, R.id.user_edit_bid));
        tap(next(EditBusinessCardActivity.class), R.id.sdcard_thumb);
        laidOut(dialog());

        // Back to row 0 through the drawer; its first card name leads to the person's detail
        // screen.
        tap(find(root, R.id.table_layout_menu));
        tap(((ViewGroup) find(root, R.id.left_menu_listview)).getChildAt(0));
        tap(find(root, R.id.card_gridview_item_name));
        next(ManDetailsActivityLQ.class);
        // Switching the nearby panel to topics, then opening a card's content, reaches the message
        // screen.
        tap(find(root, R.id.tv_near_topic));
        laidOut(root);
        tap(find(root, R.id.tv_card_content));
        Activity message = next(MessageActivityLQ.class);
        // Opens the comment box, types and submits; after 1000 ms of idling the new comment must
        // show on the message screen.
        tap(message, R.id.ll_comment_button);
        ((EditText) message.findViewById(R.id.ed_comment)).setText("Nice");
        tap(message, R.id.btn_commit_comment);
        show(message, 1000);
        assertTrue(find(message.getWindow().getDecorView(), R.id.comment_view_comment_content) != null);

        // The add button's popup offers both posting kinds; the activity one leads to a screen
        // whose time field opens a date picker dialog.
        tap(find(root, R.id.near_topic_add));
        tap(find(popup(), R.id.tv_post_activity));
        Activity activity = next(PostHuodongActivity.class);
        tap(activity, R.id.post_huodong_time);
        assertTrue(find(dialog(), R.id.datePicker1) != null);
        tap(find(root, R.id.near_topic_add));
        tap(find(popup(), R.id.tv_post_message));
        Activity post = next(PostMessageActivity.class);
        // The first cell of the picture grid opens a popup whose photo item asks for an album
        // through startActivityForResult; that Intent then opens the album chooser.
        tap(((ViewGroup) post.findViewById(R.id.post_sun_gridView)).getChildAt(0));
        tap(find(popup(), R.id.item_popupwindows_Photo));
        Intent album = shadowOf(post).getNextStartedActivityForResult().intent;
        show(Robolectric.buildActivity(ImageBucketChooseActivity.class, album).setup().get(), 500);
    }

    // ---------------------------------------------------------------- helpers

    /** The popup window the app has just shown, checked as a screen. */
    private View popup() {
        // Asserting that the latest popup is still showing makes one that closed by itself fail
        // here rather than in a later find.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // The content view's root is the popup's own window root, so laidOut measures bounds
        // against the popup, not the activity.
        View root = shadowOf(app).getLatestPopupWindow().getContentView().getRootView();
        laidOut(root);
        return root;
    }

    /** The dialog the app has just shown, checked as a screen. */
    private static View dialog() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        laidOut(root);
        return root;
    }

    /** Idles, then checks the screen's layout; returns it. */
    private Activity show(Activity screen, long millis) {
        // Idling first lets delayed work and layout run, so laidOut sees the settled screen.
        host.idle(millis);
        laidOut(screen.getWindow().getDecorView());
        return screen;
    }

    /** The view with the id that is shown. */
    private static View find(View view, int id) {
        // Depth-first in child order, a view matches only if it has the id and is shown, so a
        // hidden view with the id is passed over for a later shown one; null when none is shown.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the screen the app has just started, with its Intent, and checks its layout. */
    private Activity next(Class<? extends Activity> expected) {
        // Takes the next started Intent off the app's queue; if nothing was started, the expected
        // name is compared with null and the assertion fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        // The Activity is built with that same Intent, so it reads the extras the earlier screen
        // put.
        return show(Robolectric.buildActivity(expected, intent).setup().get(), 500);
    }

    /** Touches the middle of the view, as a finger does, after checking that it is there to touch. */
    private Activity tap(Activity screen, int id) {
        tap(screen.findViewById(id));
        return screen;
    }

    private void tap(View view) {
        // A hidden or partly off-screen view fails here, before any touch is sent.
        assertTrue(name(view) + " is shown", view.isShown());
        onScreen(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch lands at the centre in window coordinates: for a view at (20, 100) that is 200
        // by 48 pixels, it lands at (120, 124).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Dispatching from the root lets every parent on the way, such as a drawer or pager, see
        // and intercept the touch as on a device.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 50 ms at the same point, with no movement between them.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the host draws no frames, and a drawer or pager moves only as it is drawn
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten rounds of 50 ms idling plus a draw give moving views 500 ms of frames before the
        // next step reads the screen.
        for (int i = 0; i < 10; i++) {
            host.idle(50);
            root.draw(frame);
        }
    }

    /**
     * Every control and text that the window shows has a size and lies whole within its parents up to
     * a scrolling list or the screen; every other picture shows at least its middle.
     */
    private static void laidOut(View view) {
        // A hidden view's children are hidden too, so the whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Controls are clickable views, text fields even when empty, and text views with text;
        // these must lie whole within their parents.
        boolean control = view.isClickable() || view instanceof EditText
                || view instanceof TextView && ((TextView) view).getText().length() > 0;
        // Pictures are leaf views with a background or an image, and only their middle must be in
        // view; a group's background alone does not count.
        boolean picture = !(view instanceof ViewGroup) && (view.getBackground() != null
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null);
        if (control || picture) {
            assertTrue(name(view) + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name(view) + " lies within its parents", within(view, control));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            laidOut(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Walks up from the view, carrying its rectangle into each parent's coordinates and testing it
     * against that parent's size. Reaching a list, scroll view or pager passes, since their
     * children may lie out of view until scrolled. With whole set, the rectangle must fit
     * entirely; otherwise only its centre must fit. A child at left 300 and 100 wide in a 360-wide
     * parent fails the first test but passes the second, as its centre is at 350.
     */
    private static boolean within(View view, boolean whole) {
        Rect place = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AbsListView || parent instanceof ScrollView || parent instanceof ViewPager) {
                return true;
            }
            // Subtracting the parent's scroll places scrolled content where it is drawn.
            place.offset(child.getLeft() - parent.getScrollX(), child.getTop() - parent.getScrollY());
            Rect bounds = new Rect(0, 0, parent.getWidth(), parent.getHeight());
            if (whole ? !bounds.contains(place) : !bounds.contains(place.centerX(), place.centerY())) {
                return false;
            }
        }
        // The loop ends at the first parent that is not a View, the window's top.
        return true;
    }

    private static void onScreen(View view) {
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when no part shows. Otherwise, equal areas mean nothing is
        // clipped: a 200 by 48 view cut by 10 rows shows 7600 pixels, not 9600.
        assertTrue(name(view) + " is on the screen", view.getGlobalVisibleRect(seen));
        assertEquals(name(view) + " is whole on the screen", view.getWidth() * view.getHeight(), seen.width() * seen.height());
    }

    private static String name(View view) {
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "";
        // Views without a positive id are named by class; any text is appended in quotes for the
        // failure message.
        return (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName()) + text;
    }

    /** A returning user with a business card, as after a fresh start. */
    private void returningUser() throws Exception {
        // The same email is the login name in the preferences and the owner of the card.
        String email = newEmail();
        app.getSharedPreferences("perfname", 0).edit().putString("username", email).putString("password", "secret").commit();
        app.getSharedPreferences("first", 0).edit().putBoolean("firststart", false).commit();
        CacheUtils.saveUserCardState(app, 2);
        // onCreate is rerun only after both preference files and the card state are written, so it
        // starts from them.
        app.onCreate();
        File photo = new File(app.getExternalFilesDir(null), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // One 60 by 60 JPEG serves as the card's large and small photo and as the post's
            // picture.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CIBusinessIdentityData card = new CIBusinessIdentityData();
        card.setUser_id(email);
        card.setName("Alice Own");
        card.setCompany("Acme");
        card.setPosition("Boss");
        card.setIndustry("Tea");
        card.setIsdefault(true);
        card.setBigphotorespath(photo.getPath());
        card.setBigphotorespathsmall(photo.getPath());
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        // initDatabases comes before saveIdentity, and the saved identity is read back as the
        // owner of the message card.
        identities.initDatabases(app);
        identities.saveIdentity(card, new Done());
        CCMessageCardData post = new CCMessageCardData(MyApp.profileData, identities.getOwnIdentity(app));
        post.setText("Tea at noon");
        post.getPicturespath().add(photo.getPath());
        CardService cards = ServiceFactory.create(CardService.class);
        // init comes before refreshCard, as in the post helper of ScreensSmokeTest.
        cards.init(app);
        cards.refreshCard(post, new Done());
    }
}
