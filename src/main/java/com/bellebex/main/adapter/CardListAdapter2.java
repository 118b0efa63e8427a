/*
 * Shows a live Couchbase Lite query of card documents as a list with four row layouts, chosen from
 * each document's "cardtype" property. getView asks getItemViewType for the layout, inflates it
 * when no recycled view is given, then calls a per-type bind method that first runs
 * bindCommonFields for image, text, age and counters and then sets that type's own fields. Each
 * bound row gets a click listener that reads the document at its position again and, when session
 * reports an own identity, opens the matching detail screen with the card's "card_id"; otherwise
 * it starts the login screen for a result. The constructor sets up the shared database, image
 * loader and identity session that binding and clicks depend on.
 */
package com.bellebex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.LoginActivity;
import com.bellebex.main.R;
import com.bellebex.main.action.ActionNumberStore;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.topic.AskActivityLQ;
import com.bellebex.main.topic.HuoDongActivityLQ;
import com.bellebex.main.topic.MessageActivityLQ;
import com.bellebex.main.topic.ProjectActivityLQ;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.squareup.picasso.Picasso;

import info.calraro.hash.TimeAgo;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.GregorianCalendar;
import java.util.List;

public class CardListAdapter2
        extends LiveQueryAdapter
{
    private static final int DEFAULT_CODE = 194;
    /**
     * These four values match the numbers getItemViewType returns and the cases in getView; they
     * must stay within 0..3 because getViewTypeCount reports 4.
     */
    private final int viewTypeMessage = 0;
    private final int viewTypeQuestion = 1;
    private final int viewTypeActivity = 2;
    private final int viewTypeProject = 3;
    private Context context3;
    private LayoutInflater inflater;
    private Picasso imageLoader;
    private IdentityDoc session;
    private Animation animation;
    private Database database;

    public CardListAdapter2(Context context, LiveQuery query) {
        super(context, query);
        this.inflater = LayoutInflater.from(context);
        this.context3 = context;
        // The same database is later passed to ActionNumberStore when each row looks up its counts
        // document.
        this.database = CouchbaseManager.getInstance(context).getAllHello();
        this.imageLoader = PicassoAgent.getInstance(context, database).getPicasso();
        this.session = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        // The session is prepared once here so the click handlers can call getOwnIdentity on it
        // later.
        this.session.initDatabases(this.context3);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return (0 to 3), since the
        // list keeps separate recycled views per type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Null or revision-less documents report the message type, matching the fallback layout
        // getView returns for them.
        Document card = (Document)getItem(position);
        if ((card == null) || (card.getCurrentRevision() == null)) {
            return viewTypeMessage;
        }
        // Every card must carry "cardtype". A missing property throws here.
        String cardtype = card.getProperty("cardtype").toString();
        int type = 0;
        switch (cardtype) {
            case "card_message":
                type = 0;
                break;
            case "card_question":
                type = 1;
                break;
            case "card_activity":
                type = 2;
                break;
            case "card_project":
                type = 3;
                break;
            // "card_share" has no body and falls out of the switch, so like any unlisted cardtype
            // it keeps 0 and gets the message layout.
            case "card_share":
        }
        return type;
    }

    /**
     * Needs "industrycategory", "desofteam" and "projectname" on the card besides the common
     * properties; a missing one makes toString throw.
     */
    private void bindProjectCard(View tpl, Document card) {
        bindCommonFields(tpl, card);
        TextView tv_project_industry = (TextView)tpl.findViewById(R.id.tv_project_industry);
        tv_project_industry.setText("" + card.getProperty("industrycategory").toString());

        TextView tv_project_team_member_count = (TextView)tpl.findViewById(R.id.tv_project_team_member_count);
        tv_project_team_member_count.setText("" + card.getProperty("desofteam").toString());

        // Runs after bindCommonFields, so "projectname" replaces the "text" property that was
        // written into the same view; swapping the order would show the text instead.
        TextView tv_card_content = (TextView)tpl.findViewById(R.id.tv_card_content);
        tv_card_content.setText("" + card.getProperty("projectname").toString());
    }

    /**
     * Fills the views every card layout shares; each of the four bind methods calls it before its
     * own fields. Each property is read with toString, so a card lacking any of them throws.
     */
    private void bindCommonFields(View tpl, final Document card) {
        List<String> value = (List)card.getProperties().get("picturespath");
        int defaultIdx = Integer.valueOf(card.getProperty("defaultpicindex").toString()).intValue();

        ImageView iv_card_img = (ImageView)tpl.findViewById(R.id.iv_card_img);
        String imgurl = "cbl_att://" + card.getId() + "/cardimage" + defaultIdx + ".jpg";

        // Load errors are caught and printed so a bad image address does not stop the rest of the
        // row from binding.
        try
        {
            this.imageLoader.load(imgurl).into(iv_card_img);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView tv_card_content = (TextView)tpl.findViewById(R.id.tv_card_content);
        tv_card_content.setText("" + card.getProperty("text").toString());

        // TimeAgo compares the card's creation time with now; "createtimelocallongstr" must parse
        // as a long or Long.valueOf throws.
        Long timeMilli = Long.valueOf(GregorianCalendar.getInstance().getTimeInMillis());
        TimeAgo ago = new TimeAgo(
                Long.valueOf(card.getProperty("createtimelocallongstr").toString()), timeMilli);

        TextView tv_card_time = (TextView)tpl.findViewById(R.id.tv_card_time);
        tv_card_time.setText(ago.describe());

        // Prefer the separately stored action counts when they exist
        Document actionnumberDoc = ActionNumberStore.getNumberDocument(this.database,
                card.getId());
        if (actionnumberDoc == null) {
            TextView tv_favorite_count = (TextView)tpl.findViewById(R.id.tv_favorite_count);
            tv_favorite_count.setText("" + card.getProperty("savenumber").toString());

            TextView tv_comment_count = (TextView)tpl.findViewById(R.id.tv_comment_count);
            tv_comment_count.setText("" + card.getProperty("commentnumber").toString());

            TextView tv_like_count = (TextView)tpl.findViewById(R.id.tv_like_count);
            tv_like_count.setText("" + card.getProperty("likenumber").toString());
        } else {
            // Both branches set all three counters, so a recycled view never keeps the counts of
            // the card it showed before.
            TextView tv_favorite_count2 = (TextView)tpl.findViewById(R.id.tv_favorite_count);
            tv_favorite_count2.setText("" + actionnumberDoc.getProperty("savenumber").toString());

            TextView tv_comment_count2 = (TextView)tpl.findViewById(R.id.tv_comment_count);
            tv_comment_count2.setText("" + actionnumberDoc.getProperty("commentnumber").toString());

            TextView tv_like_count2 = (TextView)tpl.findViewById(R.id.tv_like_count);
            tv_like_count2.setText("" + actionnumberDoc.getProperty("likenumber").toString());
        }
    }

    /**
     * Like the project binder it runs after bindCommonFields, so "activityname" replaces the
     * shared text in tv_card_content.
     */
    private void bindActivityCard(View tpl, Document card) {
        bindCommonFields(tpl, card);
        TextView tv_activity_position = (TextView)tpl.findViewById(R.id.tv_activity_position);
        tv_activity_position.setText("" + card.getProperty("location").toString());

        TextView tv_activity_time = (TextView)tpl.findViewById(R.id.tv_activity_time);
        tv_activity_time.setText("" + card.getProperty("activitytime").toString());

        TextView tv_card_content = (TextView)tpl.findViewById(R.id.tv_card_content);
        tv_card_content.setText("" + card.getProperty("activityname").toString());
    }

    /**
     * Question and message cards show only the shared fields.
     */
    private void bindQuestionCard(View tpl, Document card) {
        bindCommonFields(tpl, card);
    }

    private void bindMessageCard(View tpl, Document card) {
        bindCommonFields(tpl, card);
    }

    /**
     * Chooses the layout through getItemViewType and binds it; a recycled tpl is reused as given,
     * relying on the list to hand back only views of the same type.
     */
    @Override
    public View getView(final int position, View tpl, ViewGroup listView) {
        Document card = (Document)getItem(position);

        // Rows whose document is gone or deleted (no current revision) get the recycled view, or a
        // fresh message layout, back unbound.
        if ((card == null) || (card.getCurrentRevision() == null)) {
            if (tpl == null) {
                tpl = View.inflate(this.context3, R.layout.nearman_item_message, null);
            }
            return tpl;
        }
        int type = getItemViewType(position);

        switch (type) {
            case 0:
                if (tpl == null) {
                    tpl = View.inflate(this.context3, R.layout.nearman_item_message, null);
                }
                bindMessageCard(tpl, card);
                break;
            case 2:
                if (tpl == null) {
                    tpl = View.inflate(this.context3, R.layout.nearman_item_huodong,
                            null);
                }
                bindActivityCard(tpl, card);
                break;
            case 1:
                if (tpl == null) {
                    tpl = View.inflate(this.context3, R.layout.nearman_item_ask, null);
                }
                bindQuestionCard(tpl, card);
                break;
            case 3:
                if (tpl == null) {
                    tpl = View.inflate(this.context3, R.layout.nearman_item_project,
                            null);
                }
                bindProjectCard(tpl, card);
                break;
            // getItemViewType only returns 0 to 3, so nothing reaches this branch.
            default:
        }

        // A new listener is set on every bind, so a recycled view opens the card at its current
        // position.
        tpl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent();

                // The document is fetched again by position when the click happens, so it reflects
                // the query's rows at that moment rather than at bind time.
                Document clickedItem = (Document)CardListAdapter2.this.getItem(position);
                String cardtype = clickedItem.getProperty("cardtype").toString();
                switch (cardtype) {
                    case "card_message":
                        // With no own identity the login screen is started for result with request
                        // code 200, which requires context3 to be an Activity; the cast throws
                        // otherwise.
                        CICommonIdentityData currentOwner = CardListAdapter2.this.session.getOwnIdentity(CardListAdapter2.this.context3);

                        if (currentOwner != null) {
                            intent.setClass(CardListAdapter2.this.context3, MessageActivityLQ.class);
                            // The detail screen gets the card's "card_id" property as the "cardId"
                            // extra, not the document id.
                            String id = clickedItem.getProperty("card_id").toString();
                            intent.putExtra("cardId", id);
                            CardListAdapter2.this.context3.startActivity(intent);
                        } else {
                            intent.setClass(CardListAdapter2.this.context3, LoginActivity.class);
                            ((Activity)CardListAdapter2.this.context3).startActivityForResult(
                                    intent, 200);
                        }

                        break;
                    // Same identity check and "cardId" handoff as the message case, opening the
                    // activity detail screen.
                    case "card_activity":
                        currentOwner = CardListAdapter2.this.session.getOwnIdentity(CardListAdapter2.this.context3);

                        if (currentOwner != null) {
                            intent.setClass(CardListAdapter2.this.context3, HuoDongActivityLQ.class);
                            String id = clickedItem.getProperty("card_id").toString();
                            intent.putExtra("cardId", id);
                            CardListAdapter2.this.context3.startActivity(intent);
                        } else {
                            intent.setClass(CardListAdapter2.this.context3, LoginActivity.class);
                            ((Activity)CardListAdapter2.this.context3).startActivityForResult(
                                    intent, 200);
                        }

                        break;
                    // Same pattern, opening the question detail screen.
                    case "card_question":
                        currentOwner = CardListAdapter2.this.session.getOwnIdentity(CardListAdapter2.this.context3);

                        if (currentOwner != null) {
                            intent.setClass(CardListAdapter2.this.context3, AskActivityLQ.class);
                            String id = clickedItem.getProperty("card_id").toString();
                            intent.putExtra("cardId", id);
                            CardListAdapter2.this.context3.startActivity(intent);
                        } else {
                            intent.setClass(CardListAdapter2.this.context3, LoginActivity.class);
                            ((Activity)CardListAdapter2.this.context3).startActivityForResult(
                                    intent, 200);
                        }

                        break;
                    // Share cards do nothing when clicked.
                    case "card_share":
                        break;
                    // Same pattern, opening the project detail screen.
                    case "card_project":
                        currentOwner = CardListAdapter2.this.session.getOwnIdentity(CardListAdapter2.this.context3);

                        if (currentOwner != null) {
                            intent.setClass(CardListAdapter2.this.context3, ProjectActivityLQ.class);
                            String id = clickedItem.getProperty("card_id").toString();
                            intent.putExtra("cardId", id);
                            CardListAdapter2.this.context3.startActivity(intent);
                        } else {
                            intent.setClass(CardListAdapter2.this.context3, LoginActivity.class);
                            ((Activity)CardListAdapter2.this.context3).startActivityForResult(
                                    intent, 200);
                        }

                        break;

                }
            }
        });


        return tpl;
    }

    public class CardItemHolder
    {
        public TextView nameView, timeView, messageView;

        private TextView  subtitleView, footerView, extraView,
        titleView, badgeView;

        public ImageView image, avatar;

        public CardItemHolder()
        {
        }
    }
}
