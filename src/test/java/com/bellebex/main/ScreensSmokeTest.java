/*
 * Launches every Activity the manifest declares and checks that each one put a layout into its
 * content view. A logged-in user with a default business identity and one card of each of four
 * kinds is stored first, so screens that look up a card id or user id find one. Each class is
 * mapped to an Intent holding the extras its code reads, then opened in map order, idled and
 * checked. Finally the set of classes opened must equal the set the manifest declares, so a screen
 * added to only one side fails the test.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.personal.*;
import com.bellebex.main.picture.*;
import com.bellebex.main.posting.*;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.topic.*;
import com.bellebex.picture.view.ImageBucketChooseActivity;
import com.bellebex.picture.view.ImageChooseActivity;
import com.bellebex.picture.view.ImageZoomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import info.calraro.MyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The screens' smoke test: every Activity the manifest declares opens with the extras its code reads. */
public class ScreensSmokeTest extends AppTest {

    @Test
    public void everyDeclaredScreenShowsItsLayout() throws Exception {
        // a logged-in user with an own business identity and one card of each type, in the app's stores
        String user = newEmail();
        // Preference file and keys come from string resources, and are written before
        // loginOrRegister and enterNeedWifi run.
        app.getSharedPreferences(app.getString(R.string.perfname), 0).edit()
                .putString(app.getString(R.string.username), user)
                .putString(app.getString(R.string.password), "pass").commit();
        app.loginOrRegister();
        app.enterNeedWifi();
        // One 600 by 600 JPEG serves as the identity's photos and every card's picture.
        String photo = photoFile();
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        identities.initDatabases(app);
        CIBusinessIdentityData card = new CIBusinessIdentityData();
        card.setUser_id(user);
        card.setName("张三");
        card.setCompany("公司");
        card.setPosition("经理");
        card.setIndustry("互联网");
        card.setIsdefault(true);
        card.setBigphotorespath(photo);
        card.setBigphotorespathsmall(photo);
        identities.saveIdentity(card, new MustSucceed());
        // The identity type is set before getOwnIdentity is read, and that identity owns every
        // card posted below.
        identities.setIdentityType(app, CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
        CICommonIdentityData own = identities.getOwnIdentity(app);
        // The message card's id serves both FullScreenViewer and MessageActivityLQ.
        String message = post(new CCMessageCardData(MyApp.profileData, own), photo);
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList("cardimage0.jpg"));

        // Insertion order is kept, so screens open in the order listed; a class put twice keeps
        // only its last Intent and is opened once.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        // These screens open with an empty Intent; two different classes named SettingActivity
        // appear, the second written by its full name.
        for (Class<? extends Activity> plain : Arrays.asList(WelcomeActivity.class, GuideActivity.class,
                LoadingBackgroundActivity.class, LoginActivity.class, RegisterActivity.class, MainActivity.class,
                SettingActivity.class, com.bellebex.main.fragment.SettingActivity.class, CreateOneIdentityActivity.class,
                SelectPictureActivity.class, PostAskActivity.class, PostHuodongActivity.class, PostMessageActivity.class,
                PostProjectActivity.class, AboutActivity.class, EditActivity.class, PublishActivity.class)) {
            screens.put(plain, new Intent());
        }
        screens.put(EditBusinessCardActivity.class, new Intent().putExtra("if_goto_main_activity", true));
        screens.put(EditSocialCardActivity.class, new Intent().putExtra("if_goto_main_activity", true));
        screens.put(PersonalActivity.class, new Intent().putExtra("identitytype", CICommonIdentityData.IDENTITY_TYPE.BUSINESS));
        screens.put(CutActivity.class, new Intent().putExtra("image_path", "file://" + photo));
        screens.put(FullScreenViewer.class, new Intent().putStringArrayListExtra("paths", pictures)
                .putExtra("currentItem", 0).putExtra("cardId", message));
        screens.put(MessageActivityLQ.class, new Intent().putExtra("cardId", message));
        // Each detail screen gets the id of a freshly posted card of its own kind.
        screens.put(AskActivityLQ.class, new Intent().putExtra("cardId",
                post(new CCQuestionCardData(MyApp.profileData, own), photo)));
        screens.put(HuoDongActivityLQ.class, new Intent().putExtra("cardId",
                post(new CCActivityCardData(MyApp.profileData, own), photo)));
        screens.put(ProjectActivityLQ.class, new Intent().putExtra("cardId",
                post(new CCProjectCardData(MyApp.profileData, own), photo)));
        screens.put(ManDetailsActivityLQ.class, new Intent().putExtra("user_id", user));
        // An empty ArrayList passed to putExtra goes in as a Serializable, so each list screen
        // gets an empty list under its own key.
        screens.put(CommentListActivity.class, new Intent().putExtra("comment_list", new ArrayList<>()));
        screens.put(AnswerListActivity.class, new Intent().putExtra("answer_list", new ArrayList<>()));
        screens.put(EnrollListActivity.class, new Intent().putExtra("enroll_list", new ArrayList<>()));
        screens.put(FreeSupportListActivity.class, new Intent().putExtra("free_support_list", new ArrayList<>()));
        screens.put(InvestListActivity.class, new Intent().putExtra("invest_list", new ArrayList<>()));
        screens.put(ReportListActivity.class, new Intent().putExtra("report_list", new ArrayList<>()));
        screens.put(CooperateListActivity.class, new Intent().putExtra("cooperate_list", new ArrayList<>()));
        screens.put(JoinListActivity.class, new Intent().putExtra("join_list", new ArrayList<>()));
        screens.put(ImageBucketChooseActivity.class, new Intent().putExtra("can_add_image_size", 4));
        screens.put(ImageChooseActivity.class, new Intent().putExtra("can_add_image_size", 4)
                .putExtra("image_list", new ArrayList<>()).putExtra("buck_name", "Camera"));
        screens.put(ImageZoomActivity.class, new Intent().putExtra("view", "ask")
                .putExtra("image_list", new ArrayList<>()).putExtra("current_img_position", 0));

        TreeSet<String> declared = new TreeSet<>();
        // Every activity name the package declares, read with GET_ACTIVITIES.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        TreeSet<String> listed = new TreeSet<>();
        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            listed.add(screen.getKey().getName());
            // setClass fills in the component, so one Intent carries both the target and its
            // extras.
            Activity activity = Robolectric.buildActivity(screen.getKey(),
                    screen.getValue().setClass(app, screen.getKey())).setup().get();
            // 200 ms lets posted work run before the content view is checked.
            host.idle(200);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // A content view with no child means no layout was set.
            assertTrue(screen.getKey().getName() + " shows its layout", content.getChildCount() > 0);
        }
        // Comparing sorted name sets prints both sides on failure, showing which class is declared
        // but not listed, or the reverse.
        assertEquals(listed, declared);
    }

    /** Writes a card as the posting screens do (one picture), returning its id. */
    private String post(CCCommonCardData data, String picture) {
        // The picture is added before saving, so it is stored with the card.
        data.getPicturespath().add(picture);
        CardService cards = ServiceFactory.create(CardService.class);
        cards.init(app);
        // init must precede refreshCard; the id is read only after the save call returns.
        cards.refreshCard(data, new MustSucceed());
        return data.getCard_id();
    }

    private String photoFile() throws Exception {
        // Each call writes the same file name, so a later call replaces the earlier picture.
        File file = new File(app.getExternalFilesDir(null), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * Success does nothing; a reported failure is rethrown as an AssertionError that carries the
     * reason.
     */
    private static class MustSucceed extends CallbackAdapter {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String reason) {
            throw new AssertionError("save failed: " + reason);
        }
    }
}
