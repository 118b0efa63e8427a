/*
 * Renders each row of a Couchbase live query as one of four card layouts (message, question,
 * activity, project) and opens the matching detail screen on tap. Each query row holds a
 * "card_docid" that getItemViewType and getView both resolve against the shared database to read
 * the stored card's "cardtype". getView inflates or reuses the layout for that type, then calls a
 * bind method that fills the shared header, image, text and counters through bindCommonFields
 * before setting type-specific fields. All image loads go through the picasso field, and all
 * action counts come from CardActionStore queries keyed by the card document id.
 */
package com.bellebex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.custom.MyListView;
import com.bellebex.main.LoginActivity;
import com.bellebex.main.R;
import com.bellebex.main.action.CardActionStore;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.dialog.IdCardDialog;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.pull.library.util.ImageFileChecker;
import com.bellebex.main.topic.AskActivityLQ;
import com.bellebex.main.topic.HuoDongActivityLQ;
import com.bellebex.main.topic.MessageActivityLQ;
import com.bellebex.main.topic.ProjectActivityLQ;
import com.bellebex.main.util.DisplayUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.squareup.picasso.Picasso;

import info.calraro.hash.TimeAgo;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.GregorianCalendar;
import java.util.List;

public class CardListAdapter extends LiveQueryAdapter {
    /**
     * Holds view lookups for one bound row; bindCommonFields creates a new instance on every bind
     * and does not attach it to the view, so each bind repeats its findViewById calls.
     */
    static class ViewHolder {
        private TextView titleText;
        public ImageView iconView;
        public ImageView headerImage;
        public TextView nameText;
        public TextView detailText;
        public TextView timeText;
        public TextView contentText;
        public TextView favoriteCountText;
        public TextView commentCountText;
        public TextView likeCountText;
        public TextView positionText;
        public TextView activityTimeText;
        public TextView supportCountText;
        public TextView enrollCountText;
        public Button buttonAll;
        private MyListView listView;
        public LinearLayout footerLayout;
        public LinearLayout actionLayout;
        public LinearLayout bottomLayout;

        public Button actionButton1;
        public Button actionButton2;
        public Button actionButton3;
        public Button actionButton4;
        public Button actionButton5;
        public Button actionButton6;
        public Button actionButton7;
        public Button actionButton8;
        public Button actionButton9;

        public ImageView cardImage;
    }

    /**
     * Context passed to the constructor; it is used for inflation, image sizing and starting
     * activities, and the click handler casts it to Activity to call startActivityForResult.
     */
    private Context context2;
    private LayoutInflater inflater;
    /**
     * Database that holds card documents and card actions, looked up by the "card_docid" of each
     * query row.
     */
    private Database database;
    private IdentityDoc userService;
    private Picasso picasso;
    private LuckyDocApi luckyService;
    /**
     * Values 0 to 3 must stay below getViewTypeCount() (4), because ListView recycles views per
     * type index; loadDefaultImage switches on the same numbers.
     */
    private final int TYPE_MESSAGE = 0;
    private final int TYPE_QUESTION = 1;
    private final int TYPE_ACTIVITY = 2;
    private final int TYPE_PROJECT = 3;
    private Animation animation;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    /**
     * The super constructor registers the live-query listener and starts the query before the
     * services below are set up, but rows are only delivered later on the UI thread.
     */
    public CardListAdapter(Context context, LiveQuery query) {
        super(context, query);
        context2 = context;
        inflater = LayoutInflater.from(context);
        database = CouchbaseManager.getInstance(context).getAllHello();
        userService = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        // Services are opened once here and reused by every bind and click, so getView does no
        // service setup.
        userService.initDatabases(context);
        picasso = Picasso.with(context);
        luckyService = (LuckyDocApi) ServiceFactory.create(LuckyDocApi.class);
        luckyService.openDatabase(context);
        picasso = PicassoAgent.getInstance(context, database).getPicasso();
    }

    /**
     * Overrides the base class, which returns the row's sequence number, so item ids here are only
     * list positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Must give the same answer as getView's own lookup, so that a recycled convertView always has
     * the layout for the type being bound.
     */
    @Override
    public int getItemViewType(int position) {
        Document doc = ((Document) getItem(position));
        String docId = doc.getProperty("card_docid").toString();
        Document docA = database.getDocument(docId);
        // A card id with no saved revision is treated as a message so it matches the message
        // layout getView inflates in the same case.
        if (docA == null || docA.getCurrentRevision() == null) {
            return TYPE_MESSAGE;
        }
        // Any unrecognised cardtype, including "card_share", falls back to TYPE_MESSAGE; for
        // example "card_project" gives 3 and "card_share" gives 0.
        switch (docA.getProperty("cardtype").toString()) {
            case "card_message":
                return TYPE_MESSAGE;
            case "card_question":
                return TYPE_QUESTION;
            case "card_activity":
                return TYPE_ACTIVITY;
            case "card_project":
                return TYPE_PROJECT;
            default:
                return TYPE_MESSAGE;
        }
    }

    /**
     * Each call performs several database reads: the card document, the author identity, a
     * lucky-doc count and between three and seven CardActionStore counts, depending on the card
     * type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Logs every position at error level, so scrolling writes one log line per row bound.
        Log.e("getView", String.valueOf(position));
        // Computed before the document is read, so getItemViewType performs its own card lookup as
        // well.
        int type = getItemViewType(position);
        final Document doc = ((Document) getItem(position));
        String docId = doc.getProperty("card_docid").toString();
        Document docA = database.getDocument(docId);
        // Couchbase Lite getDocument creates an unsaved document for an unknown id. A null current
        // revision means the card is not stored, and the recycled view, or a fresh message layout,
        // is returned without binding.
        if (docA == null || docA.getCurrentRevision() == null) {
            if (convertView == null) {
                convertView = View.inflate(context2,
                        R.layout.neartopic_item_message, null);
            }
            return convertView;
        }
        // Each case inflates only when no recycled view exists; the recycled view is assumed to
        // hold the same layout because ListView recycles views per type index.
        switch (type) {
            case TYPE_MESSAGE:
                if (convertView == null) {
                    convertView = View.inflate(context2,
                            R.layout.neartopic_item_message, null);
                }
                bindMessageCard(convertView, docA);
                break;
            case TYPE_QUESTION:
                if (convertView == null) {
                    convertView = View.inflate(context2,
                            R.layout.neartopic_item_ask, null);
                }
                bindQuestionCard(convertView, docA);
                break;
            case TYPE_ACTIVITY:
                if (convertView == null) {
                    convertView = View.inflate(context2,
                            R.layout.neartopic_item_huodong, null);
                }
                bindActivityCard(convertView, docA);
                break;
            case TYPE_PROJECT:
                if (convertView == null) {
                    convertView = View.inflate(context2,
                            R.layout.neartopic_item_project, null);
                }
                bindProjectCard(convertView, docA);
                break;
        }
        // A new listener is attached on every bind, replacing the one left by the view's previous
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // The card is looked up again at click time from the current rows, so the tap uses
                // whatever document sits at this position now.
                Document doc = ((Document) getItem(position));
                String docId = doc.getProperty("card_docid").toString();
                Document dcard = database.getDocument(docId);
                switch (dcard.getProperty("cardtype").toString()) {
                    case "card_message":
                        // Each tappable type first checks for a stored own identity; with one, the
                        // detail activity opens with the card's "card_id" as the "cardId" extra.
                        boolean isOwnIdExist = userService.getOwnIdentity(context2) != null;
                        if (isOwnIdExist) {
                            intent.setClass(context2,
                                    MessageActivityLQ.class);
                            intent.putExtra("cardId", dcard.getProperty("card_id")
                                    .toString());
                            context2.startActivity(intent);
                        } else {
                            // Without an own identity the login screen opens with request code
                            // 200, which requires context2 to be an Activity.
                            intent.setClass(context2, LoginActivity.class);
                            ((Activity) context2)
                                    .startActivityForResult(intent, 200);
                        }
                        break;
                    case "card_question":
                        isOwnIdExist = userService.getOwnIdentity(context2) != null;
                        if (isOwnIdExist) {
                            intent.setClass(context2,
                                    AskActivityLQ.class);
                            intent.putExtra("cardId", dcard.getProperty("card_id")
                                    .toString());
                            context2.startActivity(intent);
                        } else {
                            intent.setClass(context2, LoginActivity.class);
                            ((Activity) context2)
                                    .startActivityForResult(intent, 200);
                        }
                        break;
                    case "card_activity":
                        isOwnIdExist = userService.getOwnIdentity(context2) != null;
                        if (isOwnIdExist) {
                            intent.setClass(context2,
                                    HuoDongActivityLQ.class);
                            intent.putExtra("cardId", dcard.getProperty("card_id")
                                    .toString());
                            context2.startActivity(intent);
                        } else {
                            intent.setClass(context2, LoginActivity.class);
                            ((Activity) context2)
                                    .startActivityForResult(intent, 200);
                        }
                        break;
                    case "card_project":
                        isOwnIdExist = userService.getOwnIdentity(context2) != null;
                        if (isOwnIdExist) {
                            intent.setClass(context2,
                                    ProjectActivityLQ.class);
                            intent.putExtra("cardId", dcard.getProperty("card_id")
                                    .toString());
                            context2.startActivity(intent);
                        } else {
                            intent.setClass(context2, LoginActivity.class);
                            ((Activity) context2)
                                    .startActivityForResult(intent, 200);
                        }
                        break;
                    // Share cards have no click action.
                    case "card_share":

                        break;

                }

            }
        });
        return convertView;
    }

    /**
     * Fills the views that every card layout shares; the type argument (0 to 3) only selects the
     * fallback image. Callers set their type-specific fields afterwards, so anything written here,
     * such as tv_card_content, can be overwritten.
     */
    private void bindCommonFields(View convertView, Document docA, int type) {
        ViewHolder vh;
        String icon;
        vh = new ViewHolder();
        vh.nameText = (TextView) convertView.findViewById(R.id.tv_user_name);
        vh.cardImage = (ImageView) convertView
                .findViewById(R.id.iv_card_img);
        vh.detailText = (TextView) convertView
                .findViewById(R.id.tv_user_detail);
        vh.iconView = (ImageView) convertView.findViewById(R.id.iv_user_icon);
        // The author is looked up by the card's "identity_id"; the branch below then casts it
        // according to the card's own "identitytype" field.
        CICommonIdentityData identity = userService
                .getIdentityByDocId(docA
                        .getProperty("identity_id")
                        .toString());
        // "BUSINESS" shows the name and company position; every other value is cast to a social
        // identity and shows the nickname and slogan.
        if (docA.getProperty("identitytype").toString()
                .equals("BUSINESS")) {

            CIBusinessIdentityData businessId = (CIBusinessIdentityData) identity;
            vh.nameText.setText(businessId.getName());
            vh.detailText.setText(businessId.getCompanyposition());

        } else {
            CISocialIdentityData socialId = (CISocialIdentityData) identity;
            vh.nameText.setText(socialId.getNickname());
            vh.detailText.setText(socialId.getSlogan());
        }
        // Avatar is the "bigphoto_s.jpg" attachment of the identity document, resized to 45 dp
        // square and cropped to a circle of the same size.
        icon = String.format("cbl_att://%s/bigphoto_s.jpg", identity.getIdentityid());
        picasso.load(icon).resize(DisplayUtils.dpToPx(context2, 45.0F), DisplayUtils.dpToPx(context2, 45.0F)).transform(new CircleTransform(DisplayUtils.dpToPx(context2, 45.0F))).into(vh.iconView);
        // "picturespath" lists the card's picture paths, and "defaultpicindex" picks the one to
        // show.
        List<String> list = (List<String>) docA.getProperties().get("picturespath");
        int i = Integer.valueOf(docA.getProperty("defaultpicindex").toString());
        try {
            if (ImageFileChecker.isValidPath(list.get(i))) {
                icon = String.format("cbl_att://%s/cardimage%d.jpg", docA.getId(), i);
                picasso.load(icon).into(vh.cardImage);
            } else {
                loadDefaultImage(type, convertView);
            }
        } catch (Exception e) {
            loadDefaultImage(type, convertView);
            e.printStackTrace();
        }
        // With the lucky service and a user id, the field shows that user's document count;
        // otherwise it shows the raw user id, or an empty string when there is none.
        if (luckyService != null && docA.getProperty("user_id") != null) {


            int docCount = luckyService.getDocCount(docA.getProperty("user_id").toString());

            ((TextView) convertView.findViewById(R.id.luckynum)).setText(docCount + "");
        } else {
            Object userId = docA.getProperty("user_id");
            ((TextView) convertView.findViewById(R.id.luckynum)).setText(userId != null ? userId.toString() : "");

        }


        ((TextView) convertView.findViewById(R.id.tv_card_content)).setText("" + docA
                .getProperty("text").toString());
        // "createtimelocallongstr" is parsed as epoch milliseconds and described relative to this
        // moment, so the text stays fixed until the row is bound again.
        Long now = GregorianCalendar.getInstance().getTimeInMillis();
        TimeAgo timeAgo = new TimeAgo(Long.valueOf(docA
                .getProperty("createtimelocallongstr").toString()), now);
        //将创建时间为距离当前的时长
        ((TextView) convertView.findViewById(R.id.tv_card_time)).setText(timeAgo.describe());
        ((TextView) convertView.findViewById(R.id.tv_favorite_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAVE)));
        ((TextView) convertView.findViewById(R.id.tv_comment_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_COMMENT)));
        ((TextView) convertView.findViewById(R.id.tv_like_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_LIKE)));
    }

    /**
     * Each type gets its own placeholder, resized to 210 dp square; types outside 0 to 3 use the
     * project placeholder.
     */
    private void loadDefaultImage(int type, View convertView) {
        switch (type) {
            case 0:
                picasso.load(R.drawable.post_sun_default).resize(DisplayUtils.dpToPx(context2, 210.0F), DisplayUtils.dpToPx(context2, 210.0F)).into(((ImageView) convertView.findViewById(R.id.iv_card_img)));
                break;
            case 1:
                picasso.load(R.drawable.post_ask_default).resize(DisplayUtils.dpToPx(context2, 210.0F), DisplayUtils.dpToPx(context2, 210.0F)).into(((ImageView) convertView.findViewById(R.id.iv_card_img)));
                break;
            case 2:
                picasso.load(R.drawable.post_huodong_default).resize(DisplayUtils.dpToPx(context2, 210.0F), DisplayUtils.dpToPx(context2, 210.0F)).into(((ImageView) convertView.findViewById(R.id.iv_card_img)));
                break;
            case 3:
                picasso.load(R.drawable.post_project_default).resize(DisplayUtils.dpToPx(context2, 210.0F), DisplayUtils.dpToPx(context2, 210.0F)).into(((ImageView) convertView.findViewById(R.id.iv_card_img)));
                break;
            default:
                picasso.load(R.drawable.post_project_default).resize(DisplayUtils.dpToPx(context2, 210.0F), DisplayUtils.dpToPx(context2, 210.0F)).into(((ImageView) convertView.findViewById(R.id.iv_card_img)));
                break;

        }

    }

    /**
     * Message cards use only the shared fields.
     */
    private void bindMessageCard(View convertView, Document docA) {
        bindCommonFields(convertView, docA, 0);
    }

    /**
     * Adds the counts of "same question" and answer actions to the shared fields.
     */
    private void bindQuestionCard(View convertView, Document docA) {
        bindCommonFields(convertView, docA, 1);
        ((TextView) convertView.findViewById(R.id.tv_ask_for_interested_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION)));
        ((TextView) convertView.findViewById(R.id.tv_answer_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_ANSWER)));
    }

    private void bindActivityCard(View convertView, Document docA) {
        // Must run first, because the activity name below replaces the card text written by
        // bindCommonFields.
        bindCommonFields(convertView, docA, 2);
        ((TextView) convertView.findViewById(R.id.tv_activity_position)).setText(docA.getProperty("location")
                .toString());
        ((TextView) convertView.findViewById(R.id.tv_activity_time)).setText(docA.getProperty("activitytime")
                .toString());
        ((TextView) convertView.findViewById(R.id.tv_card_content)).setText(docA.getProperty("activityname")
                .toString());
        ((TextView) convertView.findViewById(R.id.tv_free_support_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT)));
        ((TextView) convertView.findViewById(R.id.tv_enroll_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_ENROLL)));
    }

    private void bindProjectCard(View convertView, Document docA) {
        // Must run first; the project name then replaces the card text set there, and the team
        // description fills the team-member field.
        bindCommonFields(convertView, docA, 3);
        ((TextView) convertView.findViewById(R.id.tv_project_industry)).setText(docA.getProperty("industrycategory")
                .toString());
        ((TextView) convertView.findViewById(R.id.tv_project_team_member_count)).setText(docA
                .getProperty("desofteam")
                .toString());
        ((TextView) convertView.findViewById(R.id.tv_card_content)).setText(docA
                .getProperty("projectname")
                .toString());
        ((TextView) convertView.findViewById(R.id.tv_invest_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_INVEST)));
        ((TextView) convertView.findViewById(R.id.tv_report_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_REPORT)));
        ((TextView) convertView.findViewById(R.id.tv_cooperate_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_COOPERATE)));
        ((TextView) convertView.findViewById(R.id.tv_join_count)).setText(String.valueOf(CardActionStore.countByActionType(database, docA.getId(), CACommonActionData.ACTION_TYPE.ACTION_JOIN)));
    }

    protected void handleActivityResult(Intent intent, int requestCode) {
    }

    /**
     * Shows an IdCardDialog that the user can dismiss by touching outside it.
     */
    private class CardDialogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            IdCardDialog idCardDialog = new IdCardDialog(context2,
                    R.style.dialog);
            idCardDialog.setCanceledOnTouchOutside(true);
            idCardDialog.show();
        }
    }
}
