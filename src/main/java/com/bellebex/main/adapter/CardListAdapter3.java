/*
 * Shows a live list of cards: each row from the query holds a card_docid, and the adapter looks up
 * that card document in the local database. It picks one of four layouts from the card's cardtype.
 * It then fills in the poster's identity, the card image or a per-type placeholder, a lucky
 * number, the text, a relative time and counts of each action kind. getItemViewType and getView
 * each resolve the card document on their own, so a row's layout and its bound data come from
 * separate lookups. A tap opens the matching detail screen, or the login screen for result when
 * there is no own identity.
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
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.docstore.LuckyDocApi;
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

/**
 * Rows come from LiveQueryAdapter's getItem and are cast to Document. Every other lookup goes
 * through the shared database and the two services set up in the constructor.
 */
public class CardListAdapter3 extends LiveQueryAdapter {
    /**
     * The four type values 0 to 3 are the indexes ListView uses to pick recycled views, so they
     * must stay below getViewTypeCount's 4.
     */
    private final int TYPE_MESSAGE = 0;
    private final int TYPE_QUESTION = 1;
    private final int TYPE_ACTIVITY = 2;
    private final int TYPE_PROJECT = 3;
    /**
     * Used to inflate layouts, start activities and build the dialog. The click handler casts it
     * to Activity for startActivityForResult, so the login path needs an Activity context.
     */
    private Context context5;
    private LayoutInflater inflater;
    private Animation animation;
    /**
     * Shared by card lookups, action counting and the Picasso agent. It comes from
     * CouchbaseManager's getAllHello.
     */
    private Database database;
    private IdentityDoc identityService;
    private LuckyDocApi luckyNumberService;
    private Picasso picasso;

    /**
     * Each service gets its database opened here (initDatabases, openDatabase) before any getView
     * call uses it.
     */
    public CardListAdapter3(Context context, LiveQuery query) {
        super(context, query);
        this.context5 = context;
        inflater = LayoutInflater.from(context);
        database = CouchbaseManager.getInstance(context).getAllHello();
        identityService = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        identityService.initDatabases(context);
        luckyNumberService = (LuckyDocApi) ServiceFactory.create(LuckyDocApi.class);
        luckyNumberService.openDatabase(context);
        picasso = PicassoAgent.getInstance(context, database).getPicasso();
    }

    /**
     * Only delegates to the superclass; the list refreshes as usual.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * 返回每个item的id
     */
    @Override
    public long getItemId(int position) {
        // The id is the row position, so an id changes whenever rows before it are added or
        // removed by the live query.
        return position;
    }

    /**
     * 返回有多少种类型
     */
    @Override
    public int getViewTypeCount() {
        // Matches the four TYPE constants; a value returned by getItemViewType must be below this
        // count.
        return 4;
    }

    /**
     * 用来获取每个item的类型
     */
    @Override
    public int getItemViewType(int position) {
        // The card document is looked up again on every call. If it is missing or has no current
        // revision, the row is treated as a message, which matches the message layout getView
        // inflates in that case. For example, cardtype "card_project" gives 3. "card_share" and
        // any unknown value fall back to 0.
        Document cardRow = (Document)getItem(position);
        Document cardDoc = CardDocumentStore.getCardDocument(database, cardRow.getProperty("card_docid").toString());
        if (cardDoc == null || cardDoc.getCurrentRevision() == null) {
            return TYPE_MESSAGE;
        }
        switch (cardDoc.getProperty("cardtype").toString()) {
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.e("getView", String.valueOf(position));
        // The type is computed before the card lookup so the layout choice below matches what
        // ListView recycled for this position.
        int type = getItemViewType(position);
        Document card = (Document) getItem(position);
        Document cardDoc = CardDocumentStore.getCardDocument(database, card.getProperty("card_docid").toString());
        // Binding and the click listener are skipped when the card document cannot be found or has
        // no current revision. convertView is then returned as it came in, or a fresh message layout.
        if (cardDoc!=null && cardDoc.getCurrentRevision()!=null){
            switch (type) {
                case TYPE_MESSAGE:
                    // ListView only passes back a convertView of the same type index. A non-null
                    // view therefore already has this layout and is rebound in place; the other
                    // three cases rely on the same rule.
                    if (convertView == null) {
                        convertView = View.inflate(this.context5, R.layout.neartopic_item_message, null);
                    }
                    bindMessage(convertView, cardDoc);
                    break;
                case TYPE_QUESTION:
                    if (convertView == null) {
                        convertView = View.inflate(this.context5, R.layout.neartopic_item_ask, null);
                    }
                    bindQuestion(convertView, cardDoc);
                    break;
                case TYPE_ACTIVITY:
                    if (convertView == null) {
                        convertView = View.inflate(this.context5, R.layout.neartopic_item_huodong, null);
                    }
                    bindActivity(convertView, cardDoc);
                    break;
                case TYPE_PROJECT:
                    if (convertView == null) {
                        convertView = View.inflate(this.context5, R.layout.neartopic_item_project, null);
                    }
                    bindProject(convertView, cardDoc);
                    break;
            }

            // A new listener is set on each bind. At click time it re-reads the row and card
            // document by position instead of using the cardDoc bound above, so it acts on
            // whatever the query holds at that position then.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Document card = (Document) getItem(position);
                    Document cardDoc = CardDocumentStore.getCardDocument(database, card.getProperty("card_docid").toString());
                    String cardType = cardDoc.getProperty("cardtype").toString();
                    switch (cardType) {
                        case "card_message":
                            // The four card kinds follow the same rule. With no own identity,
                            // LoginActivity starts for result with request code 200; otherwise the
                            // detail activity gets the card's card_id property (not its document
                            // id) as the "cardId" extra.
                            if (identityService.getOwnIdentity(context5) == null) {
                                intent.setClass(context5, LoginActivity.class);
                                ((Activity)context5).startActivityForResult(intent, 200);
                            }
                            else {
                                intent.setClass(context5, MessageActivityLQ.class);
                                intent.putExtra("cardId", cardDoc.getProperty("card_id").toString());
                                context5.startActivity(intent);
                            }
                            break;
                        case "card_question":
                            if (identityService.getOwnIdentity(context5) == null) {
                                intent.setClass(context5, LoginActivity.class);
                                ((Activity)context5).startActivityForResult(intent, 200);
                            }
                            else {
                                intent.setClass(context5, AskActivityLQ.class);
                                intent.putExtra("cardId", cardDoc.getProperty("card_id").toString());
                                context5.startActivity(intent);
                            }
                            break;
                        case "card_activity":
                            if (identityService.getOwnIdentity(context5) == null) {
                                intent.setClass(context5, LoginActivity.class);
                                ((Activity)context5).startActivityForResult(intent, 200);
                            }
                            else {
                                intent.setClass(context5, HuoDongActivityLQ.class);
                                intent.putExtra("cardId", cardDoc.getProperty("card_id").toString());
                                context5.startActivity(intent);
                            }
                            break;
                        case "card_project":
                            if (identityService.getOwnIdentity(context5) == null) {
                                intent.setClass(context5, LoginActivity.class);
                                ((Activity)context5).startActivityForResult(intent, 200);
                            }
                            else {
                                intent.setClass(context5, ProjectActivityLQ.class);
                                intent.putExtra("cardId", cardDoc.getProperty("card_id").toString());
                                context5.startActivity(intent);
                            }
                            break;
                        // Share cards, and any cardtype not listed, do nothing on tap.
                        case "card_share":
                            break;
                    }
                }
            });
        } else if (convertView == null) {
            convertView = View.inflate(this.context5, R.layout.neartopic_item_message, null);
        }
        return convertView;
    }

    /**
     * Fills the header, image, lucky number, text, time and the three shared counts. The identity
     * is cast to the business type when identitytype is "BUSINESS" and to the social type
     * otherwise, so getIdentityByDocId must return the subclass that matches the card's
     * identitytype.
     */
    private void bindCommonFields(View convertView, Document cardDoc, final int TYPE){
        CICommonIdentityData commonIdentity = identityService.getIdentityByDocId(cardDoc.getProperty("identity_id").toString());
        String identityType = cardDoc.getProperty("identitytype").toString();
        if (identityType.equals("BUSINESS")) {
            CIBusinessIdentityData ciBusinessIdentityData = (CIBusinessIdentityData) commonIdentity;
            ((TextView)convertView.findViewById(R.id.tv_user_name)).setText(ciBusinessIdentityData.getName());
            ((TextView)convertView.findViewById(R.id.tv_user_detail)).setText(ciBusinessIdentityData.getCompanyposition());
        }
        else {
            CISocialIdentityData ciSocialIdentityData = (CISocialIdentityData)commonIdentity;
            ((TextView)convertView.findViewById(R.id.tv_user_name)).setText(ciSocialIdentityData.getNickname());
            ((TextView)convertView.findViewById(R.id.tv_user_detail)).setText(ciSocialIdentityData.getSlogan());
        }

        // The avatar is resized to 45dp square and cropped by a circle transform of the same pixel
        // size.
        CircleTransform circleTransform = new CircleTransform(DisplayUtils.dpToPx(context5, 45.0F));
        // The avatar is the bigphoto_s.jpg attachment of the identity's own identityid, not of the
        // card.
        picasso.load("cbl_att://" + commonIdentity.getIdentityid() +  "/bigphoto_s.jpg")
                .resize(DisplayUtils.dpToPx(context5, 45.0F),
                        DisplayUtils.dpToPx(context5, 45.0F))
                .transform(circleTransform)
                .into((ImageView)convertView.findViewById(R.id.iv_user_icon));

        // The validity check uses the picturespath entry at defaultpicindex. For example,
        // ["a.jpg","b.jpg"] with "1" checks "b.jpg", and the image loaded is the card's
        // cardimage1.jpg attachment.
        List<String> localPath = (List<String>)cardDoc.getProperties().get("picturespath");
        // defaultpicindex is stored as a string, for example "1" becomes 1. This parse sits
        // outside the try, so a non-numeric value is not caught here.
        int defaultPic = Integer.valueOf(cardDoc.getProperty("defaultpicindex").toString());
        // The catch turns a missing picturespath list (NullPointerException) or an index past its
        // end into the placeholder. For example, a two-entry list with index 2 throws
        // IndexOutOfBoundsException and shows the type's default image.
        try {
            if (ImageFileChecker.isValid(localPath.get(defaultPic))) {
                picasso.load("cbl_att://" + cardDoc.getId() +  "/cardimage" + defaultPic + ".jpg")
                        .into((ImageView)convertView.findViewById(R.id.iv_card_img));
            }
            else {
                loadDefaultImage(TYPE, convertView);
            }
        }
        catch(Exception e){
            loadDefaultImage(TYPE, convertView);

            e.printStackTrace();
        }
        // With the service and a user_id, the number shown is the service's document count for
        // that user. Without the service, the raw user_id is shown instead. Without a user_id, the
        // field is left empty.
        if (luckyNumberService != null && cardDoc.getProperty("user_id") != null) {
            int number = luckyNumberService.getDocCount(cardDoc.getProperty("user_id").toString());
            ((TextView)convertView.findViewById(R.id.luckynum)).setText("" + number);
        }
        else {
            ((TextView)convertView.findViewById(R.id.luckynum)).setText(cardDoc.getProperty("user_id") != null ? cardDoc.getProperty("user_id").toString() : "");
        }
        ((TextView)convertView.findViewById(R.id.tv_card_content)).setText("" + cardDoc.getProperty("text").toString());

        // createtimelocallongstr holds epoch milliseconds as a string, and TimeAgo describes the
        // gap from that value to the current time.
        Long now = GregorianCalendar.getInstance().getTimeInMillis();
        TimeAgo timeAgo = new TimeAgo(Long.valueOf(cardDoc.getProperty("createtimelocallongstr").toString()), now);
        ((TextView)convertView.findViewById(R.id.tv_card_time)).setText(timeAgo.describe());
        ((TextView)convertView.findViewById(R.id.tv_favorite_count)).setText(String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAVE)));
        ((TextView)convertView.findViewById(R.id.tv_comment_count)).setText(String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_COMMENT)));
        ((TextView)convertView.findViewById(R.id.tv_like_count)).setText(String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_LIKE)));
    }

    /**
     * Shows the placeholder for the card kind at 210dp square. A type outside the four constants
     * falls back to the project placeholder.
     */
    private void loadDefaultImage(final int TYPE, View convertView){
        switch (TYPE){
            case TYPE_MESSAGE:
                picasso.load(R.drawable.post_sun_default)
                        .resize(DisplayUtils.dpToPx(context5, 210.0F), DisplayUtils.dpToPx(context5, 210.0F))
                        .into((ImageView)convertView.findViewById(R.id.iv_card_img));
                break;
            case TYPE_QUESTION:
                picasso.load(R.drawable.post_ask_default)
                        .resize(DisplayUtils.dpToPx(context5, 210.0F), DisplayUtils.dpToPx(context5, 210.0F))
                        .into((ImageView)convertView.findViewById(R.id.iv_card_img));
                break;
            case TYPE_ACTIVITY:
                picasso.load(R.drawable.post_huodong_default)
                        .resize(DisplayUtils.dpToPx(context5, 210.0F), DisplayUtils.dpToPx(context5, 210.0F))
                        .into((ImageView)convertView.findViewById(R.id.iv_card_img));
                break;
            case TYPE_PROJECT:
                picasso.load(R.drawable.post_project_default)
                        .resize(DisplayUtils.dpToPx(context5, 210.0F), DisplayUtils.dpToPx(context5, 210.0F))
                        .into((ImageView)convertView.findViewById(R.id.iv_card_img));
                break;
            default:
                picasso.load(R.drawable.post_project_default)
                        .resize(DisplayUtils.dpToPx(context5, 210.0F), DisplayUtils.dpToPx(context5, 210.0F))
                        .into((ImageView)convertView.findViewById(R.id.iv_card_img));
                break;
        }
    }

    /**
     * Message cards show only the common fields.
     */
    private void bindMessage(View convertView, Document cardDoc){
        bindCommonFields(convertView, cardDoc, TYPE_MESSAGE);
    }

    /**
     * Questions add the same-question and answer counts after the common fields.
     */
    private void bindQuestion(View convertView, Document cardDoc){
        bindCommonFields(convertView, cardDoc, TYPE_QUESTION);
        ((TextView)convertView.findViewById(R.id.tv_ask_for_interested_count)).setText("" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION)));
        ((TextView)convertView.findViewById(R.id.tv_answer_count)).setText( "" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_ANSWER)));
    }

    /**
     * bindCommonFields must run first: tv_card_content is then overwritten with activityname,
     * replacing the card text set there.
     */
    private void bindActivity(View convertView, Document cardDoc){
        bindCommonFields(convertView, cardDoc, TYPE_ACTIVITY);
        ((TextView)convertView.findViewById(R.id.tv_activity_position)).setText("" + cardDoc.getProperty("location").toString());
        ((TextView)convertView.findViewById(R.id.tv_activity_time)).setText("" + cardDoc.getProperty("activitytime").toString());
        ((TextView)convertView.findViewById(R.id.tv_card_content)).setText("" + cardDoc.getProperty("activityname").toString());
        ((TextView)convertView.findViewById(R.id.tv_free_support_count)).setText("" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT)));
        ((TextView)convertView.findViewById(R.id.tv_enroll_count)).setText( "" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_ENROLL)));
    }

    /**
     * As with activities, projectname overwrites the card text, and four project-only action
     * counts are added.
     */
    private void bindProject(View convertView, Document cardDoc){
        bindCommonFields(convertView, cardDoc, TYPE_PROJECT);
        ((TextView)convertView.findViewById(R.id.tv_project_industry)).setText("" + cardDoc.getProperty("industrycategory").toString());
        ((TextView)convertView.findViewById(R.id.tv_project_team_member_count)).setText("" + cardDoc.getProperty("desofteam").toString());
        ((TextView)convertView.findViewById(R.id.tv_card_content)).setText("" + cardDoc.getProperty("projectname").toString());
        ((TextView)convertView.findViewById(R.id.tv_invest_count)).setText( "" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_INVEST)));
        ((TextView)convertView.findViewById(R.id.tv_report_count)).setText( "" + String.valueOf(CardActionStore.countByActionType(database,cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_REPORT)));
        ((TextView)convertView.findViewById(R.id.tv_cooperate_count)).setText( "" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_COOPERATE)));
        ((TextView)convertView.findViewById(R.id.tv_join_count)).setText( "" + String.valueOf(CardActionStore.countByActionType(database, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_JOIN)));
    }

    static class ViewHolder {
        public Button btnAction;
        private MyListView listView;
        private TextView tvTitle;
        public LinearLayout layoutFirst;
        public LinearLayout layoutSecond;
        public LinearLayout layoutThird;
        public Button btnFirst;
        public Button btnSecond;
        public Button btnThird;
        public Button btnFourth;
        public Button btnFifth;
        public Button btnSixth;
        public Button btnSeventh;
        public Button btnEighth;
        public Button btnNinth;
        public TextView tvLuckyNum;
        public TextView tvTime;
        public TextView tvUserName;
        public TextView tvUserDetail;
        public TextView tvCount;
        public TextView tvPosition;
        public ImageView ivUserIcon;
        public ImageView ivCardImage;
        public ImageView ivAvatar;
        public TextView tvCardTime;
        public TextView tvCardContent;
        public TextView tvFavoriteCount;
        public TextView tvCommentCount;
        public TextView tvLikeCount;
    }

    protected void onLoginResult(Intent data, int requestCode) {
    }

    /**
     * Opens an IdCardDialog in the dialog style that closes when the user touches outside it.
     */
    private class DialogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            IdCardDialog cd = new IdCardDialog(context5, R.style.dialog);
            cd.setCanceledOnTouchOutside(true);
            cd.show();
        }
    }

}
