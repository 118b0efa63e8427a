/*
 * Drives card actions end to end against the running app: an account with a business card, the
 * app's services started through the host, cards posted through CardService and each card type's
 * detail screen driven by clicks. Tables indexed by card type (message, question, activity,
 * project) tie each screen to its action buttons, count views, inputs and inline lists, with the
 * shared like, favourite and comment entries added in front. After each click, expect() polls both
 * Couchbase databases until action documents, counts and checkit flags agree. Others' actions are
 * pushed straight to the sync server over HTTP so the app's pulling can be checked, and two tests
 * check the number store and the Gson serializers without any screen.
 */
package com.bellebex.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.main.action.*;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.*;
import com.bellebex.main.dataobject.CACommonActionData.ACTION_TYPE;
import com.bellebex.main.fragment.InteractiveTopicFragmentLQ;
import com.bellebex.main.fragment.SaveTopicFragmentLQ;
import com.bellebex.main.picture.FullScreenViewer;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.topic.*;
import com.bellebex.main.util.*;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import info.calraro.MyApp;
import info.calraro.callback.UserRegCallback;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.service.database.services.UserRegSyncGateway;

import static com.bellebex.main.dataobject.CACommonActionData.ACTION_TYPE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fields are filled by account(); tests that skip it use only allhello, fetched themselves, or
 * no database.
 */
public class CardActionsTest extends AppTest {
    /**
     * Both are checked for cardaction documents and checkit flags; allhello also holds the
     * actionnum count document, and ihello the card document whose own count fields must match.
     */
    private Database ihello, allhello;
    /**
     * The signed-in user's identity, passed as author to every card that card(i) builds.
     */
    private CICommonIdentityData me;

    /** A signed-in user, with its sync-server user (as RegisterActivity makes it) and a business card in both databases. */
    private void account() throws Exception {
        String email = newEmail();
        // Written with commit() rather than apply(), so the values are stored before
        // loginOrRegister runs.
        app.getSharedPreferences(app.getString(R.string.perfname), 0).edit()
                .putString(app.getString(R.string.username), email).putString(app.getString(R.string.password), "pass1234").commit();
        app.loginOrRegister();
        app.enterNeedWifi();
        // Raised only by the success callback and polled by idleUntil; a failure leaves it false,
        // so the wait fails after 10 s.
        AtomicBoolean registered = new AtomicBoolean();
        UserRegSyncGateway sync = new UserRegSyncGateway();
        sync.afterExecute = new UserRegCallback() {
            public void userRegSyncGatewaySuccess() {
                // The registration flag is saved through the app before the test's own flag is
                // raised, so both are set once the wait ends.
                app.saveSyncGatewayRegSuccess(true);
                registered.set(true);
            }

            public void userRegSyncGatewayFail() {
            }
        };
        // The callback is awaited through host.idleUntil, which keeps the main looper running
        // meanwhile.
        sync.execute(MyApp.profileData);
        host.idleUntil(10000, registered::get);
        IdentityDoc identities = ServiceFactory.create(IdentityDoc.class);
        identities.initDatabases(app);
        CIBusinessIdentityData card = new CIBusinessIdentityData();
        card.setUser_id(email);
        // Marks this card as the user's default identity; getOwnIdentity below supplies the author
        // for later cards.
        card.setIsdefault(true);
        card.setName("Ann");
        card.setCompany("Acme");
        card.setPosition("CEO");
        card.setIndustry("IT");
        // Each picture() call makes a new three-byte temp file, so the two photo paths differ.
        card.setBigphotorespath(picture());
        card.setBigphotorespathsmall(picture());
        identities.saveIdentity(card, ok());
        me = identities.getOwnIdentity(app);
        // Looked up through the CouchbaseManager singleton, which the host's shutdown clears after
        // each test, so each test gets its own handles.
        ihello = CouchbaseManager.getInstance(app).getiHello();
        allhello = CouchbaseManager.getInstance(app).getAllHello();
    }

    /** The app's services, as MainActivity starts them. */
    private void start() {
        // checkin2 queues the service starts; idle(500) lets the host create and start them.
        app.checkin2();
        host.idle(500);
    }

    private String picture() throws Exception {
        // createTempFile gives a unique name on each call, so a card's two pictures are distinct
        // files.
        File file = File.createTempFile("pic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file.getPath();
    }

    /** Posts a card with two pictures as the posting screens do (CardDocImpl.refreshCard); returns its id. */
    private String post(CCCommonCardData card) throws Exception {
        // Exactly two pictures, which is why the detail screen's pager and page dots are expected
        // to show two.
        ArrayList<String> pics = new ArrayList<>();
        pics.add(picture());
        pics.add(picture());
        card.setPicturespath(pics);
        CardService cards = ServiceFactory.create(CardService.class);
        cards.init(app);
        // Called by reflection since the static type is CCCommonCardData; getMethod looks for a
        // public setText(String) on the runtime class and its supertypes, and throws
        // NoSuchMethodException if there is none.
        card.getClass().getMethod("setText", String.class).invoke(card, "card text");
        cards.refreshCard(card, ok());
        return card.getCard_id();
    }

    /** Opens a card's screen with the Intent the card lists send, and waits until it is filled in. */
    private Activity open(Class<? extends Activity> cls, String cardId) {
        // The card id is the only extra set on the Intent.
        Activity screen = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("cardId", cardId)).setup().get();
        // Polls in idle(100) rounds for up to 30 s until the action-bar title ends with the given
        // suffix.
        host.idleUntil(30000, () -> text(screen, R.id.tv_action_bar_title).endsWith("详情"));
        return screen;
    }

    /** An action button of a card screen: a toggle, or (with an edit and commit) an input. */
    private static Object[] act(ACTION_TYPE type, int button, int count, int... input) {
        // Layout: [0] action type, [1] button id, [2] count view id, [3] an int array that is
        // empty for a toggle and otherwise holds {edit id, commit id}; for example the answer
        // entry gets an input of length 2.
        return new Object[]{type, button, count, input};
    }

    /**
     * Indexed like SCREENS: row 0 (message) adds nothing, row 1 (question) same-question and
     * answer, row 2 (activity) enroll and fee support, row 3 (project) invest, report, cooperate
     * and join.
     */
    private static final Object[][][] ACTIONS = {
            {},
            {act(ACTION_SAMEQUESTION, R.id.rl_ask_for_interested_button, R.id.tv_ask_for_interested_count),
                    act(ACTION_ANSWER, R.id.rl_answer_button, R.id.tv_answer_count, R.id.ed_answer, R.id.btn_commit_answer)},
            {act(ACTION_ENROLL, R.id.rl_enroll_button, R.id.tv_enroll_count),
                    act(ACTION_FEESUPPORT, R.id.rl_free_support_button, R.id.tv_free_support_count, R.id.ed_free_support, R.id.btn_commit_fee_support)},
            {act(ACTION_INVEST, R.id.rl_invest_button, R.id.tv_invest_count), act(ACTION_REPORT, R.id.rl_report_button, R.id.tv_report_count),
                    act(ACTION_COOPERATE, R.id.rl_cooperate_button, R.id.tv_cooperate_count), act(ACTION_JOIN, R.id.rl_join_button, R.id.tv_join_count)},
    };

    /** Besides the comments': the rows shown inline, their "see all" link and the list screen it opens. */
    private static final Object[][][] LISTS = {
            {},
            {{R.id.ll_answer_content_container, R.id.tv_goto_answer_list, AnswerListActivity.class}},
            {{R.id.ll_enroll_container, R.id.tv_goto_all_enroll, EnrollListActivity.class},
                    {R.id.ll_free_support_container, R.id.tv_goto_all_fee_support, FreeSupportListActivity.class}},
            {{R.id.ll_invest_container, R.id.tv_goto_all_invest, InvestListActivity.class},
                    {R.id.ll_report_container, R.id.tv_goto_all_report, ReportListActivity.class},
                    {R.id.ll_cooperate_container, R.id.tv_goto_all_cooperate, CooperateListActivity.class},
                    {R.id.ll_join_container, R.id.tv_goto_all_join, JoinListActivity.class}},
    };
    /**
     * The four detail screens; index i picks the matching card in card(i) and the matching rows of
     * ACTIONS, LISTS and TEXTS.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(MessageActivityLQ.class, AskActivityLQ.class,
            HuoDongActivityLQ.class, ProjectActivityLQ.class);
    /**
     * Each screen's body text view, expected to show the text that post() sets.
     */
    private static final int[] TEXTS = {R.id.tv_message_content, R.id.tv_problem_content, R.id.tv_activity_illustration_in_roll,
            R.id.tv_project_introduce_in_roll};

    /** A new card of the i-th type, as its posting screen builds it. */
    private CCCommonCardData card(int i) {
        // All four are built on every call and one is returned, so each call gives a new instance.
        CCCommonCardData[] cards = {new CCMessageCardData(MyApp.profileData, me), new CCQuestionCardData(MyApp.profileData, me),
                new CCActivityCardData(MyApp.profileData, me), new CCProjectCardData(MyApp.profileData, me)};
        return cards[i];
    }

    /** The actions of the i-th card type: like, favourite, comment and the type's own. */
    private static List<Object[]> actions(int i) {
        // Copied into an ArrayList because List.of is immutable and addAll follows.
        List<Object[]> actions = new ArrayList<>(List.of(act(ACTION_LIKE, R.id.ll_like_button, R.id.tv_like_count),
                act(ACTION_SAVE, R.id.ll_favorite_button, R.id.tv_favorite_count),
                act(ACTION_COMMENT, R.id.ll_comment_button, R.id.tv_comment_count, R.id.ed_comment, R.id.btn_commit_comment)));
        actions.addAll(List.of(ACTIONS[i]));
        return actions;
    }

    @Test
    public void eachActionTogglesWithItsDocumentsAndCounts() throws Exception {
        account();
        start();
        for (int i = 0; i < SCREENS.size(); i++) {
            String id = post(card(i));
            Activity screen = open(SCREENS.get(i), id);
            List<Object[]> actions = actions(i);
            for (Object[] action : actions) {
                int[] input = (int[]) action[3];
                if (input.length > 0) {
                    // An empty text is refused with a toast; a text is sent.
                    screen.findViewById((Integer) action[1]).performClick();
                    // Reset so the toast read next can only come from this commit click.
                    ShadowToast.reset();
                    screen.findViewById(input[1]).performClick();
                    // A commit on an empty edit has to raise a toast whose text ends with the
                    // given suffix.
                    assertTrue(ShadowToast.getTextOfLatestToast().endsWith("内容不能为空"));
                    ((EditText) screen.findViewById(input[0])).setText("words");
                }
                // Inputs are sent with their commit button, toggles with the action button itself;
                // for inputs the action button was already tapped above.
                screen.findViewById(input.length > 0 ? input[1] : (Integer) action[1]).performClick();
                // The stored documents and counts are checked first, then the on-screen count is
                // polled until it shows 1.
                expect(id, (ACTION_TYPE) action[0], 1);
                host.idleUntil(5000, () -> text(screen, (Integer) action[2]).equals("1"));
            }
            // A second tap undoes each toggle (a second comment, answer or fee support is one more).
            for (Object[] action : actions) {
                if (((int[]) action[3]).length == 0) {
                    screen.findViewById((Integer) action[1]).performClick();
                    // Expecting 0 checks that the cardaction documents are gone and the checkit
                    // flag is false in both databases.
                    expect(id, (ACTION_TYPE) action[0], 0);
                    host.idleUntil(5000, () -> text(screen, (Integer) action[2]).equals("0"));
                }
            }
            screen.finish();
        }
    }

    @Test
    public void othersActionsArePulledForTheAuthorAndTheOpenedCard() throws Exception {
        account();
        // Posted before the services start, so the card already exists when they begin.
        String mine = post(card(0));
        start();
        // The author's own card counts follow others' actions (PullMyCardActionDaemon, UpdateActionNumberForBatch).
        othersAct(mine, ACTION_LIKE);
        // Six others like it once each; the author's ihello copy can reach 6 only through the
        // services' pulling, as the test never writes it.
        host.idleUntil(20000, () -> number(ihello.getExistingDocument(mine), "likenumber") == 6);

        for (int i = 0; i < SCREENS.size(); i++) {
            String id = post(card(i));
            List<Object[]> actions = actions(i);
            for (Object[] action : actions) {
                othersAct(id, (ACTION_TYPE) action[0]);
            }
            // Zero before the screen opens: so far the actions exist only on the sync server, not
            // in allhello.
            assertEquals(0, CardActionStore.countByActionType(allhello, id, ACTION_LIKE));
            // Online, the opened card's actions are pulled (channel actions-<card id>) before it is shown.
            Activity screen = open(SCREENS.get(i), id);
            // Body text from post(), author name from account().
            assertEquals("card text", text(screen, TEXTS[i]));
            assertEquals("Ann", text(screen, R.id.tv_user_name));
            for (Object[] action : actions) {
                // Each action was pushed by six users, so every count view reads 6.
                assertEquals("6", text(screen, (Integer) action[2]));
            }
            // The pictures, one page dot each; a tap shows them full screen.
            ViewPager pictures = screen.findViewById(R.id.viewPager);
            // Two pages, one for each picture from post().
            assertEquals(2, pictures.getAdapter().getCount());
            assertEquals(2, ((ViewGroup) screen.findViewById(R.id.viewGroup)).getChildCount());
            ((android.view.View) pictures.getAdapter().instantiateItem(pictures, 1)).performClick();
            // The tap on page 1 starts FullScreenViewer; it is built from that intent, which must
            // carry the position so its pager opens at 1.
            Activity full = Robolectric.buildActivity(FullScreenViewer.class, shadowOf(app).getNextStartedActivity()).setup().get();
            assertEquals(1, ((ViewPager) full.findViewById(R.id.viewPager)).getCurrentItem());
            assertEquals(2, ((ViewGroup) full.findViewById(R.id.viewGroup)).getChildCount());
            // Comments exist for every type, so their list leads the type's own LISTS row.
            List<Object[]> lists = new ArrayList<>(List.of(new Object[][]{
                    {R.id.ll_comment_content_container, R.id.tv_goto_comment_list, CommentListActivity.class}}));
            lists.addAll(List.of(LISTS[i]));
            for (Object[] list : lists) {
                // The first five are shown inline (view_comment, view_comment_simple) ...
                ViewGroup inline = screen.findViewById((Integer) list[0]);
                // Six entries exist but five are inline; the list screen below has to show all
                // six.
                assertEquals(5, inline.getChildCount());
                // All six users are named Bob, so the first row's name checks the row binding
                // whatever the order.
                assertEquals("Bob", name(inline.getChildAt(0)));
                // ... and "see all" opens the list screen with the list passed in.
                screen.findViewById((Integer) list[1]).performClick();
                Intent next = shadowOf(app).getNextStartedActivity();
                assertEquals(((Class<?>) list[2]).getName(), next.getComponent().getClassName());
                ListView rows = Robolectric.buildActivity((Class<? extends Activity>) list[2], next).setup().get().findViewById(R.id.listView);
                assertEquals(6, rows.getAdapter().getCount());
                assertEquals("Bob", name(rows.getAdapter().getView(0, null, rows)));
            }
            screen.finish();
        }
    }

    @Test
    public void favouritesAndTakenPartListTheCardsByTheirCheckits() throws Exception {
        account();
        start();
        String saved = post(card(0));
        String liked = post(card(1));
        open(MessageActivityLQ.class, saved).findViewById(R.id.ll_favorite_button).performClick();
        expect(saved, ACTION_SAVE, 1);
        open(AskActivityLQ.class, liked).findViewById(R.id.ll_like_button).performClick();
        expect(liked, ACTION_LIKE, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer "收藏夹" lists the favourited card, "参与话题" the liked one; a tap opens the card.
        Object[][] drawer = {{3, SaveTopicFragmentLQ.class, saved, MessageActivityLQ.class}, {1, InteractiveTopicFragmentLQ.class, liked, AskActivityLQ.class}};
        // Each entry: drawer position, fragment class, expected card id, expected detail screen.
        for (Object[] item : drawer) {
            shadowOf((ListView) main.findViewById(R.id.left_menu_listview)).performItemClick((Integer) item[0]);
            // list() returns null while the fragment or its view is not there yet, so it is
            // checked before its adapter count is read.
            host.idleUntil(10000, () -> list(main, (Class<?>) item[1]) != null && list(main, (Class<?>) item[1]).getAdapter().getCount() == 1);
            ListView cards = list(main, (Class<?>) item[1]);
            // A fresh row built by the adapter, clicked directly so its own listener starts the
            // card screen.
            android.view.View row = cards.getAdapter().getView(0, null, cards);
            assertEquals("card text", ((TextView) row.findViewById(R.id.tv_card_content)).getText().toString());
            row.performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) item[3]).getName(), next.getComponent().getClassName());
            // The row has to pass the card id as the cardId extra, the same way open() does.
            assertEquals(item[2], next.getStringExtra("cardId"));
        }
        // A taken-part card that its author deleted leaves a blank row, not a crash.
        allhello.getExistingDocument(liked).delete();
        // Still the taken-part fragment, the last drawer item; its adapter is asked again for row
        // 0 after the card document is deleted.
        ListView cards = list(main, InteractiveTopicFragmentLQ.class);
        assertTrue(cards.getAdapter().getView(0, null, cards) != null);
    }

    @Test
    public void theFirstActionOnACardWithoutCountsStartsEveryCountAtZero() {
        // No account and no services: only the number store is used, with a card id that was never
        // posted.
        allhello = CouchbaseManager.getInstance(app).getAllHello();
        CACommonActionData action = new CACommonActionData();
        action.setCard_docid("card-from-elsewhere");
        action.setActiontype(ACTION_LIKE);
        // Two updates with true on a card that has no count document: the first creates it, so
        // like and save read 1 and comment reads 0 instead of missing (-1).
        ActionNumberStore.updateNumberDocument(allhello, action, true);
        action.setActiontype(ACTION_SAVE);
        ActionNumberStore.updateNumberDocument(allhello, action, true);
        Document counts = ActionNumberStore.getNumberDocument(allhello, "card-from-elsewhere");
        assertEquals(1, number(counts, "likenumber"));
        assertEquals(1, number(counts, "savenumber"));
        assertEquals(0, number(counts, "commentnumber"));
    }

    @Test
    public void serializersCarryCommentAnswerFeeSupportAndMessageBothWays() {
        CIBusinessIdentityData bob = new CIBusinessIdentityData();
        bob.setUser_id("bob@example.com");
        bob.setName("Bob");
        CACommonActionData[] actions = {new CASocialCommentData(bob, "card"), new CAQAnswerData(bob, "card"), new CAAFeeSupportData(bob, "card")};
        ((CASocialCommentData) actions[0]).setText("comment");
        ((CAQAnswerData) actions[1]).setText("answer");
        ((CAAFeeSupportData) actions[2]).setText("fee support");
        // Written as CardDocumentStore.addActionToCard writes list entries, read as hasUserActed reads them.
        Gson writer = new GsonBuilder().registerTypeAdapter(CACommonActionData.class, new CommonActionSerializer()).create();
        // Writer and reader are separate Gson instances, each with one adapter registered for the
        // base type, as the list entries are written and read.
        Gson reader = new GsonBuilder().registerTypeAdapter(CACommonActionData.class, new CommonActionDeserializer()).create();
        for (CACommonActionData action : actions) {
            // Set on each action so the docid field is part of the round trip.
            action.setAction_docid("action");
            // Written and read through the base type, so the deserializer has to pick the subclass
            // from the JSON alone.
            CACommonActionData back = reader.fromJson(writer.toJson(action), CACommonActionData.class);
            assertEquals(action.getClass(), back.getClass());
            // Comparing the re-serialized JSON checks that every written field survives, with no
            // need for equals on the data classes.
            assertEquals(writer.toJson(action), writer.toJson(back));
        }
        CCMessageCardData message = new CCMessageCardData(MyApp.profileData, bob);
        message.setText("message");
        // One Gson with both adapters on CCCommonCardData; toJson and fromJson name that type so
        // the adapters are used instead of reflection on CCMessageCardData.
        Gson cards = new GsonBuilder().registerTypeAdapter(CCCommonCardData.class, new CommonCardSerializer())
                .registerTypeAdapter(CCCommonCardData.class, new CommonCardDeserializer()).create();
        String json = cards.toJson(message, CCCommonCardData.class);
        CCCommonCardData back = cards.fromJson(json, CCCommonCardData.class);
        assertEquals("message", ((CCMessageCardData) back).getText());
        assertEquals(json, cards.toJson(back, CCCommonCardData.class));
    }

    /** The card list of the drawer's fragment on show. */
    private static ListView list(Activity main, Class<?> fragment) {
        // Searches the framework FragmentManager, skipping hidden fragments and those without a
        // view.
        for (android.app.Fragment shown : main.getFragmentManager().getFragments()) {
            if (fragment.isInstance(shown) && !shown.isHidden() && shown.getView() != null) {
                return shown.getView().findViewById(R.id.near_topic_listview);
            }
        }
        return null;
    }

    /** Six other users each take the action on the card, as their devices push it to the sync server. */
    private void othersAct(String cardId, ACTION_TYPE type) throws Exception {
        // Six action documents from users bob0 to bob5, with creation times offset by k so each
        // local time differs.
        JSONArray docs = new JSONArray();
        for (int k = 0; k < 6; k++) {
            String user = "bob" + k + "@example.com";
            docs.put(new JSONObject().put("type", "cardaction").put("action_type", type.name()).put("card_docid", cardId)
                    .put("user_id", user).put("useridmd5", Md5Util.md5(user)).put("identitytype", "BUSINESS").put("name", "Bob")
                    .put("company", "Bobco").put("position", "Dev").put("industry", "IT").put("text", "text " + k)
                    .put("createtimelocallongstr", String.valueOf(System.currentTimeMillis() + k)).put("createtimedisplaystr", "")
                    .put("createtimeserverlongstr", "0"));
        }
        // _bulk_docs sends all six in one request, and a 201 Created response is required.
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.sync.example:4984/helloworld/_bulk_docs").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // Basic auth made from the MD5 of the signed-in user's id and of the password, so the
        // documents are written under this user's sync login.
        String login = Md5Util.md5(MyApp.profileData.getUser_id()) + ":" + Md5Util.md5(MyApp.profileData.getPassword());
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
        http.getOutputStream().write(new JSONObject().put("docs", docs).toString().getBytes("UTF-8"));
        assertEquals(201, http.getResponseCode());
    }

    /**
     * Waits until the action's documents and counts show n: cardaction documents and the checkit flag in
     * both databases, actionnum:<card id> in allhello and the author's own card in ihello.
     */
    private void expect(String id, ACTION_TYPE type, int n) {
        // ACTION_LIKE gives like, hence likenumber and likecheckit; ACTION_ANSWER differs in its
        // count key, answerquestionnumber, while its checkit key stays answercheckit.
        String name = type.name().substring("ACTION_".length()).toLowerCase();
        String number = type == ACTION_ANSWER ? "answerquestionnumber" : name + "number";
        // Both counts must reach n; a missing document or key reads -1 and so never matches.
        host.idleUntil(20000, () -> number(ActionNumberStore.getNumberDocument(allhello, id), number) == n
                && number(ihello.getExistingDocument(id), number) == n);
        for (Database db : List.of(ihello, allhello)) {
            assertEquals(n, CardActionStore.countByActionType(db, id, type));
            // The checkit flag is true when n is 1 and false after an undo.
            assertEquals(n == 1, ActionCheckitStore.getCheckitDocument(db, id).getProperty(name + "checkit"));
        }
    }

    private static int number(Document doc, String key) {
        // -1 marks a missing document or property; values are parsed from their string form, so an
        // Integer, a Long or a numeric string all read as int.
        return doc == null || doc.getProperty(key) == null ? -1 : Integer.parseInt(doc.getProperty(key).toString());
    }

    private static String name(android.view.View row) {
        return ((TextView) row.findViewById(R.id.comment_view_user_name)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * onFailure throws an AssertionError, so a failed save fails the test.
     */
    private static CallbackAdapter ok() {
        return new CallbackAdapter() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        };
    }
}
