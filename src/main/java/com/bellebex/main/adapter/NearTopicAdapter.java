/*
 * Turns the documents of a Couchbase Lite live query into list rows of four card kinds (message,
 * question, activity and project) and opens a matching detail screen when a row is tapped. getView
 * picks a layout through getItemViewType, inflates it only when no recycled view is given, and
 * then calls the binder for that kind. Every binder first runs bindCommonFields, which fills the
 * author, cover picture, lucky number, age and counters, and then adds its own fields. The
 * database and Picasso instance set up in the constructor are shared by all binders. Counters
 * always come from the number document in ActionNumberStore when one exists, falling back to the
 * card document's own properties.
 */
package com.bellebex.main.adapter;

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
import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.action.ActionNumberStore;
import com.bellebex.main.dialog.IdCardDialog;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.pull.library.util.ImageFileChecker;
import com.bellebex.main.util.DisplayUtils;
import com.bellebex.main.topic.AskActivityLQ;
import com.bellebex.main.topic.HuoDongActivityLQ;
import com.bellebex.main.topic.MessageActivityLQ;
import com.bellebex.main.topic.ProjectActivityLQ;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.squareup.picasso.Picasso;

import info.calraro.MyApp;
import info.calraro.hash.TimeAgo;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NearTopicAdapter extends LiveQueryAdapter {

    private Context context4;
    private LayoutInflater inflater;

    private static final int ITEM_WIDTH_PX = 75;
    private static final int ITEM_HEIGHT_PX = 503;
    private static final int ITEM_PADDING_PX = 330;


    private MyApp app;

    private Animation animation;
    private LuckyDocApi luckyNumHelper;

    /**
     * These values double as the view type ids, so they must stay within 0 to getViewTypeCount() -
     * 1; the same numbers are passed to setDefaultCardImage to pick a placeholder.
     */
    final private int TYPE_MESSAGE = 0;
    final private int TYPE_QUESTION = 1;
    final private int TYPE_ACTIVITY = 2;
    final private int TYPE_PROJECT = 3;
    /**
     * Identity documents, number documents and image attachments are all read from this one
     * database.
     */
    private Database database;
    private Picasso picasso;

    // Constructors
    public NearTopicAdapter(Context context,
                                   LiveQuery query) {

        // The lucky number helper is created and opened here, before any row is bound, because
        // bindCommonFields reads display counts from it for every row.
        super(context, query);
        this.context4 = context;
        inflater = LayoutInflater.from(context);
        luckyNumHelper = ServiceFactory.create(LuckyDocApi.class);
        luckyNumHelper.openDatabase(context);

        database = CouchbaseManager.getInstance(context).getAllHello();
        picasso = PicassoAgent.getInstance(context,database).getPicasso();

    }


    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Ids are list positions rather than document ids, so a row's id changes whenever the query
     * result shifts.
     */
    public long getItemId(int position) {

        return position;
    }

    /**
     * Must match the four TYPE_ constants, because ListView keeps one recycle pool per type and
     * expects getItemViewType to return a value below this count.
     */
    public int getViewTypeCount() {
        return 4;
    }


    // Maps the document's card type to a view type; unknown types use the message layout
    public int getItemViewType(int position) {
        Document doc = (Document) getItem(position);
        Object cardTypeValue = doc == null ? null : doc.getProperty("cardtype");
        if (cardTypeValue == null) {
            return TYPE_MESSAGE;
        }
        // The value is compared as text, so any other card type, for example "card_share", falls
        // through to the message layout and binder.
        String cardType = cardTypeValue.toString();
        switch (cardType) {
            case "card_message":
                return TYPE_MESSAGE;
            case "card_question":
                return TYPE_QUESTION;
            case "card_activity":
                return TYPE_ACTIVITY;
            case "card_project":
                return TYPE_PROJECT;
        }
        return TYPE_MESSAGE;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Logs each bound position at error level.
        Log.e("getView", String.valueOf(position));
        int viewType = getItemViewType(position);
        Document doc = (Document) getItem(position);


        // A document with no current revision gets the recycled view, or a fresh message layout,
        // back unchanged and no click listener.
        if (null == doc || null == doc.getCurrentRevision()) {
            if (view == null) {
                view = View.inflate(context4, R.layout.neartopic_item_message, null);
            }
            return view;
        }

        // Inflating only when view is null works because ListView returns recycled views from the
        // pool of the same view type, so a reused view already has the layout this case expects.
        switch (viewType) {
            case TYPE_MESSAGE:
                if (view == null) {
                    view = View.inflate(context4, R.layout.neartopic_item_message, null);
                }
                bindMessageCard(view, doc);
                break;
            case TYPE_QUESTION:
                if (view == null) {
                    view = View.inflate(context4, R.layout.neartopic_item_ask, null);
                }
                bindQuestionCard(view, doc);
                break;
            case TYPE_ACTIVITY:
                if (view == null) {
                    view = View.inflate(context4, R.layout.neartopic_item_huodong, null);
                }
                bindActivityCard(view, doc);
                break;
            case TYPE_PROJECT:
                if (view == null) {
                    view = View.inflate(context4, R.layout.neartopic_item_project, null);
                }
                bindProjectCard(view, doc);
                break;

        }


        // A new listener replaces the old one on each bind. It reads the item again at click time
        // by position, so it opens whatever document sits at that position when the row is tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Document curDoc = (Document) getItem(position);
                // The static current key is set from card_id before the switch, so it changes even
                // for "card_share" and unknown types, which start no activity.
                MyApp.currentKey = curDoc.getProperty("card_id").toString();
                switch (curDoc.getProperty("cardtype").toString()) {
                    case "card_message":
                        intent.setClass(context4, MessageActivityLQ.class);
                        intent.putExtra("cardId", curDoc.getProperty("card_id").toString());
                        context4.startActivity(intent);
                        break;
                    case "card_question":
                        intent.setClass(context4, AskActivityLQ.class);
                        intent.putExtra("cardId", curDoc.getProperty("card_id").toString());
                        context4.startActivity(intent);
                        break;
                    case "card_activity":
                        intent.setClass(context4, HuoDongActivityLQ.class);
                        intent.putExtra("cardId", curDoc.getProperty("card_id").toString());
                        context4.startActivity(intent);
                        break;
                    case "card_project":
                        intent.setClass(context4, ProjectActivityLQ.class);
                        intent.putExtra("cardId", curDoc.getProperty("card_id").toString());
                        context4.startActivity(intent);
                        break;
                    case "card_share":
                        break;
                }
            }
        });

        return view;
    }

    /**
     * Always returns true, so the early returns in the four binders are never taken. It fills the
     * author, cover, lucky number, text, age and counter views, and the per-kind binders may
     * overwrite some of them afterwards.
     */
    private Boolean bindCommonFields(View view, Document doc, int type) {
        // The card's identity_id is used as a document id. When that identity document exists, the
        // author data and avatar come from it; otherwise they come from fields stored on the card
        // itself.
        Document userDoc = this.database.getExistingDocument(doc.getProperty("identity_id").toString());
        if (userDoc != null) {

            // The avatar is resized to a 45 dp square, and CircleTransform is given the same 45 dp
            // size, so the crop fits the resized bitmap.
            picasso.load("cbl_att://" + doc.getProperty("identity_id").toString() + "/bigphoto_s.jpg")
                    .resize((int)DisplayUtils.dpToPx(context4,45), (int)DisplayUtils.dpToPx(context4,45)).transform(new CircleTransform((int)DisplayUtils.dpToPx(context4,45))).into((ImageView) view.findViewById(R.id.iv_user_icon));

            // With identitytype "BUSINESS" the detail line is company and position joined by a
            // slash, for example company "X" and position "Y" show as "X/Y". Any other identity
            // type shows nickname and slogan instead.
            if (doc.getProperty("identitytype").toString().equals("BUSINESS")) {
                ((TextView) view.findViewById(R.id.tv_user_name)).setText(userDoc.getProperty("name").toString());
                ((TextView) view.findViewById(R.id.tv_user_detail)).setText( userDoc.getProperty("company").toString()+ "/" +   (userDoc.getProperty("position")).toString());
            } else {
                ((TextView) view.findViewById(R.id.tv_user_name)).setText(userDoc.getProperty("nickname").toString());
                ((TextView) view.findViewById(R.id.tv_user_detail)).setText(userDoc.getProperty("slogan").toString());
            }
        } else {
            // With no identity document, the avatar attachment is looked up under the card_id
            // rather than the identity_id.
            picasso.load("cbl_att://" + doc.getProperty("card_id").toString() + "/bigphoto_s.jpg")
                    .resize((int)DisplayUtils.dpToPx(context4,45), (int)DisplayUtils.dpToPx(context4,45)).transform(new CircleTransform((int)DisplayUtils.dpToPx(context4,45))).into((ImageView) view.findViewById(R.id.iv_user_icon));

            if (doc.getProperty("identitytype").toString().equals("BUSINESS")) {
                ((TextView) view.findViewById(R.id.tv_user_name)).setText(doc.getProperty("name").toString());
                ((TextView) view.findViewById(R.id.tv_user_detail)).setText(doc.getProperty("company").toString()+ "/" +  (doc.getProperty("position")).toString());
            } else {
                ((TextView) view.findViewById(R.id.tv_user_name)).setText(doc.getProperty("nickname").toString());
                ((TextView) view.findViewById(R.id.tv_user_detail)).setText(doc.getProperty("slogan").toString());
            }
        }

        // defaultpicindex is stored as text and parsed here, outside the try below, so only the
        // list lookup and the file check fall back to a placeholder on error.
        List<String> picturesPath = (List<String>) doc.getProperties().get("picturespath");
        int defaultIndex = Integer.valueOf(doc.getProperty("defaultpicindex").toString());
        try {
            // A null list or an index past its end throws inside the try and shows the
            // placeholder. For example, with two paths and defaultpicindex "3", get(3) throws and
            // setDefaultCardImage runs.
            if (ImageFileChecker.isImageFile(picturesPath.get(defaultIndex))) {

                // The picture at the default index decides whether to show a cover, and its
                // attachment is the one loaded.
                picasso.load("cbl_att://" + doc.getId() + "/cardimage" + defaultIndex + ".jpg").into((ImageView) view.findViewById(R.id.iv_card_img));

            } else {
                // type is the card kind passed in by the calling binder, so the placeholder
                // matches the card's layout.
                setDefaultCardImage(type, view);
            }
        } catch (Exception e) {
            setDefaultCardImage(type, view);
            e.printStackTrace();
        }

        // When both the helper and a user_id are present, the helper's display count for that user
        // is shown. Otherwise the raw user_id or an empty string is shown.
        if (luckyNumHelper!=null && doc.getProperty("user_id")!=null){
            ((TextView) view.findViewById(R.id.luckynum)).setText(luckyNumHelper.getDisplayCount(doc.getProperty("user_id").toString()));
        } else {
            ((TextView) view.findViewById(R.id.luckynum)).setText(doc.getProperty("user_id") == null ? "" : doc.getProperty("user_id").toString());
        }


        ((TextView) view.findViewById(R.id.tv_card_content)).setText("" + doc.getProperty("text").toString());

        // The stored creation time is parsed with Long.valueOf and passed to TimeAgo together with
        // the current time in milliseconds; describe() then supplies the age text.
        Calendar rightNow = GregorianCalendar.getInstance();
        Long nowTime = rightNow.getTimeInMillis();
        TimeAgo timeAgo = new TimeAgo(Long.valueOf(doc.getProperty("createtimelocallongstr").toString()), nowTime);
        ((TextView) view.findViewById(R.id.tv_card_time)).setText(timeAgo.describe());

        // When a number document exists, all three counters are read from it, so the values are
        // never mixed between it and the card document. The per-kind binders repeat this lookup
        // for their own counters.
        Document buDoc = ActionNumberStore.getNumberDocument(database, doc.getId());

        if (buDoc == null) {
            ((TextView) view.findViewById(R.id.tv_favorite_count)).setText("" + doc.getProperty("savenumber").toString());
            ((TextView) view.findViewById(R.id.tv_comment_count)).setText("" + doc.getProperty("commentnumber").toString());
            ((TextView) view.findViewById(R.id.tv_like_count)).setText("" + doc.getProperty("likenumber").toString());
        } else {
            ((TextView) view.findViewById(R.id.tv_favorite_count)).setText("" + buDoc.getProperty("savenumber").toString());
            ((TextView) view.findViewById(R.id.tv_comment_count)).setText("" + buDoc.getProperty("commentnumber").toString());
            ((TextView) view.findViewById(R.id.tv_like_count)).setText("" + buDoc.getProperty("likenumber").toString());
        }

        return true;

    }

    /**
     * Cases 0 to 3 follow the TYPE_ constants. Any other value gets the project placeholder, and
     * every placeholder is resized to a 210 dp square.
     */
    private void setDefaultCardImage(int type, View view) {

        switch (type) {
            case 0:
                picasso.load(R.drawable.post_sun_default).resize((int)DisplayUtils.dpToPx(context4,210), (int)DisplayUtils.dpToPx(context4,210)).into((ImageView) view.findViewById(R.id.iv_card_img));
                break;
            case 1:
                picasso.load(R.drawable.post_ask_default).resize((int)DisplayUtils.dpToPx(context4,210), (int)DisplayUtils.dpToPx(context4,210)).into((ImageView) view.findViewById(R.id.iv_card_img));
                break;
            case 2:
                picasso.load(R.drawable.post_huodong_default).resize((int)DisplayUtils.dpToPx(context4,210), (int)DisplayUtils.dpToPx(context4,210)).into((ImageView) view.findViewById(R.id.iv_card_img));
                break;
            case 3:
                picasso.load(R.drawable.post_project_default).resize((int)DisplayUtils.dpToPx(context4,210), (int)DisplayUtils.dpToPx(context4,210)).into((ImageView) view.findViewById(R.id.iv_card_img));
                break;
            default:
                picasso.load(R.drawable.post_project_default).resize((int)DisplayUtils.dpToPx(context4,210), (int)DisplayUtils.dpToPx(context4,210)).into((ImageView) view.findViewById(R.id.iv_card_img));

        }

    }

    /**
     * Message cards show only the common fields.
     */
    private void bindMessageCard(View view, Document doc) {
        if (!bindCommonFields(view, doc, 0)) return;


    }

    /**
     * Adds the "same question" and answer counts, taken from the number document when one exists.
     */
    private void bindQuestionCard(View view, Document doc) {
        if (!bindCommonFields(view, doc, 1)) return;
        Document buDoc = ActionNumberStore.getNumberDocument(database, doc.getId());

        if (buDoc == null) {
            ((TextView) view.findViewById(R.id.tv_ask_for_interested_count)).setText("" + doc.getProperty("samequestionnumber").toString());
            ((TextView) view.findViewById(R.id.tv_answer_count)).setText("" + doc.getProperty("answerquestionnumber").toString());
        } else {
            ((TextView) view.findViewById(R.id.tv_ask_for_interested_count)).setText("" + buDoc.getProperty("samequestionnumber").toString());
            ((TextView) view.findViewById(R.id.tv_answer_count)).setText("" + buDoc.getProperty("answerquestionnumber").toString());
        }


    }

    /**
     * Must run after bindCommonFields: it replaces the card text with activityname and adds
     * location and activity time.
     */
    private void bindActivityCard(View view, Document doc) {
        if (!bindCommonFields(view, doc, 2)) return;

        ((TextView) view.findViewById(R.id.tv_activity_position)).setText("" + doc.getProperty("location").toString());
        ((TextView) view.findViewById(R.id.tv_activity_time)).setText("" + doc.getProperty("activitytime").toString());
        ((TextView) view.findViewById(R.id.tv_card_content)).setText("" + doc.getProperty("activityname").toString());

        Document buDoc = ActionNumberStore.getNumberDocument(database, doc.getId());

        if (buDoc == null) {
            ((TextView) view.findViewById(R.id.tv_free_support_count)).setText("" + doc.getProperty("feesupportnumber").toString());
            ((TextView) view.findViewById(R.id.tv_enroll_count)).setText("" + doc.getProperty("enrollnumber").toString());
        } else {
            ((TextView) view.findViewById(R.id.tv_free_support_count)).setText("" + buDoc.getProperty("feesupportnumber").toString());
            ((TextView) view.findViewById(R.id.tv_enroll_count)).setText("" + buDoc.getProperty("enrollnumber").toString());
        }


    }

    /**
     * Like the activity binder, it replaces the card text, here with projectname, and then adds
     * industry, team description and four project counters.
     */
    private void bindProjectCard(View view, Document doc) {
        if (!bindCommonFields(view, doc, 3)) return;

        ((TextView) view.findViewById(R.id.tv_project_industry)).setText("" + doc.getProperty("industrycategory").toString());
        ((TextView) view.findViewById(R.id.tv_project_team_member_count)).setText("" + doc.getProperty("desofteam").toString());
        ((TextView) view.findViewById(R.id.tv_card_content)).setText("" + doc.getProperty("projectname").toString());

        Document buDoc = ActionNumberStore.getNumberDocument(database, doc.getId());

        if (buDoc == null) {
            ((TextView) view.findViewById(R.id.tv_invest_count)).setText("" + doc.getProperty("investnumber").toString());
            ((TextView) view.findViewById(R.id.tv_report_count)).setText("" + doc.getProperty("reportnumber").toString());
            ((TextView) view.findViewById(R.id.tv_cooperate_count)).setText("" + doc.getProperty("cooperatenumber").toString());
            ((TextView) view.findViewById(R.id.tv_join_count)).setText("" + doc.getProperty("joinnumber").toString());
        } else {
            ((TextView) view.findViewById(R.id.tv_invest_count)).setText("" + buDoc.getProperty("investnumber").toString());
            ((TextView) view.findViewById(R.id.tv_report_count)).setText("" + buDoc.getProperty("reportnumber").toString());
            ((TextView) view.findViewById(R.id.tv_cooperate_count)).setText("" + buDoc.getProperty("cooperatenumber").toString());
            ((TextView) view.findViewById(R.id.tv_join_count)).setText("" + buDoc.getProperty("joinnumber").toString());
        }

    }

    protected void onIntentStarted(Intent intent, int requestCode) {

    }

    /**
     * Shows an IdCardDialog in the dialog style, which the user can dismiss by touching outside
     * it.
     */
    private class DialogClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final IdCardDialog dialog_idcard = new IdCardDialog(context4, R.style.dialog);
            dialog_idcard.setCanceledOnTouchOutside(true);
            dialog_idcard.show();


        }
    }

    /**
     * Fields for caching a row's child views; the binders here look each view up with findViewById
     * on every bind instead.
     */
    static class ViewHolder {
        public TextView timeText;
        public TextView nameText;
        public TextView detailText;
        public TextView contentText;
        public TextView favoriteCountText;
        public TextView commentCountText;
        public TextView likeCountText;
        public ImageView avatarImage;
        public ImageView coverImage;
        public TextView extraOneText;
        public TextView extraTwoText;
        public TextView extraThreeText;
        public TextView extraFourText;
        public LinearLayout footerLayout;
        public Button actionButtonOne;
        public Button actionButtonTwo;
        public Button actionButtonThree;
        public LinearLayout middleLayout;
        public Button middleButtonOne;
        public Button middleButtonTwo;
        public Button middleButtonThree;
        public LinearLayout bottomLayout;
        public Button bottomButtonOne;
        public Button bottomButtonTwo;
        public Button bottomButtonThree;
        private TextView titleText;
        public ImageView badgeImage;

        private MyListView listView;
        public Button submitButton;
    }
}
