/*
 * Binds a list of Suscription items to subscription cards in a RecyclerView, styling each card by
 * its description and, for typed subscriptions, showing a subscribe or unsubscribe button. Taps on
 * a card or its button go to a registered OnItemClickListener. The list comes from the constructor
 * and is replaced by updateSuscriptions. That method also copies each user subscription's isActive
 * into the matching Suscription.selected, works out whether the user lacks a Conference
 * subscription, and updates and saves the current user's recording flag. onBindViewHolder then
 * reads selected, noConference and the user subscriptions through hideRedundantRecording and
 * hasSuscription. The Context is captured in onCreateViewHolder, so binding relies on a holder
 * having been created first.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TooltipCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.Suscription;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserSuscription;

import java.util.List;

/**
 * Adapter for our recycler view (CARD VIEW), it contains each group subscription cardview object view
 * with all its icons and data
 **/

public class ListSuscriptionAdapter extends RecyclerView.Adapter {


    /**
     * Receives card taps and button toggles. The boolean given to onSuscriptionToggle is true when
     * the card was drawn as subscribed (selected null or true) and false when selected is false.
     */
    public interface OnItemClickListener {
        void onSuscriptionClick(Suscription suscription);
        void onSuscriptionToggle(Suscription suscription,boolean subscribed);
    }


    // Listener for item clicks
    OnItemClickListener itemClickListener;


    public boolean enabled=false;

    // True when the user has no conference subscription; used for hiding the recordings card
    private boolean noConference;
    /**
     * Set only by updateSuscriptions; null until then, and hasSuscription then finds nothing.
     */
    private List<UserSuscription> userSuscriptions;
    /**
     * Assigned from the parent in onCreateViewHolder. Holder construction and every bind read it,
     * so it is null until the first holder is created.
     */
    private Context context;
    /**
     * Current user, read once at construction. Its userType and telcelSubscriberType decide
     * whether the action button shows, and updateSuscriptions writes its recording flag.
     */
    private final User user;


    // All suscriptions (to load always)
    private List<Suscription> suscriptions;


    public enum SwipedState {
        SHOWING_PRIMARY_CONTENT,
        SHOWING_SECONDARY_CONTENT
    }

    /*
    * User subscriptions loaded at construction
    * */
    private final List<UserSuscription> allUserSuscriptions;

    // Layout resource for each item
    private int layoutId;

    /*
     * @brief constructor
     * @param horizontalLayoutId
     */
    public ListSuscriptionAdapter(List<Suscription> suscriptions, int horizontalLayoutId) {

        // The list is held by reference, so updateSuscriptions writes selected into the same
        // elements the caller passed.
        this.suscriptions = suscriptions;
        layoutId = R.layout.suscription_inner_content;

        user = AccessData.getCurrentUser();
        allUserSuscriptions= AccessData.getAllUserSuscriptions();
    }

    /*
     * Holds the views of a subscription card
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public CardView cardView;

        public TextView titleView;
        public TextView activeView;
        public ImageView iconView;
        public TextView monthSignView;
        public TextView contactNumberView;
        public TextView costView;
        public TextView priceView;
        public TextView actionButton;

        /*
         * @brief Holds all the views of the child layout.
         * @param itemView (View) layout to use
         */

        public ViewHolder(View itemView) {

            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.card_main_inner_simple_title);
            activeView = (TextView) itemView.findViewById(R.id.active);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            monthSignView=(TextView)itemView.findViewById(R.id.month_sign);
            contactNumberView = (TextView) itemView.findViewById(R.id.contactListItemNumber);
            costView= (TextView)itemView.findViewById(R.id.cost);
            priceView= (TextView)itemView.findViewById(R.id.price);
            actionButton=(TextView) itemView.findViewById(R.id.imageButton);
            // Reads the adapter's context, which onCreateViewHolder assigns just before building
            // the holder.
            TooltipCompat.setTooltipText(actionButton, context.getResources().getText(R.string.subscribe));
        }
    }

    /*
     * [RecyclerView.Adapter]
     *
     * Returns the number of subscriptions in the data set.
     *
     */
    @Override
    public int getItemCount() {
        return suscriptions.size();
    }

    /*
     * [RecyclerView.Adapter]
     *
     * Request a view from the adapter (pull mechanism)
     *
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // Must run before the ViewHolder is built, because its constructor reads context for the
        // tooltip text.
        context = parent.getContext();

        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's own
        // ViewHolder.
        final ViewHolder vh = (ViewHolder) holder;

        try {

            // A position past the end of the current list leaves the holder as it was.
            if (suscriptions.size() > position) {

                final Suscription suscription = suscriptions.get(position);

                // The upper-cased description is the default title, and the switch below overrides
                // it for known descriptions.
                vh.titleView.setText(suscription.description.toUpperCase());

                // Formats with two decimals in the default locale; for example, a price of 99.5
                // becomes " $99.50".
                vh.costView.setText(String.format(" $%.2f", suscription.price));

                // Holders are recycled, so what another card set on this one is undone here, to the
                // layout's values, before the switch sets this card's own.
                vh.itemView.setVisibility(View.VISIBLE);
                vh.itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_darkblue));
                vh.iconView.setImageResource(R.drawable.ic_conference_subscription);
                vh.monthSignView.setText("/mes");
                vh.actionButton.setVisibility(View.VISIBLE);

                // A String switch compares with equals, so the description must match exactly,
                // case included. Any other value goes to default.
                switch (suscription.description) {

                    case "blank":

                        // There is no break, so a blank card also runs the Conference steps: it
                        // takes the full screen width while staying invisible.
                        vh.itemView.setVisibility(View.INVISIBLE);

                    case "Conference":

                        // The width comes from the system display metrics in pixels rather than
                        // the parent's width, so this card spans the whole screen.
                        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                        ViewGroup.LayoutParams layoutParams =vh.itemView.getLayoutParams();
                        layoutParams.width = displayMetrics.widthPixels;
                        vh.itemView.setLayoutParams(layoutParams);
                        vh.titleView.setText("Servicio de conferencia".toUpperCase());
                        vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_darkblue));
                        break;

                    case "ConferenceWithRecording":

                        vh.titleView.setText("Servicio de conferencia ilimitado".toUpperCase());
                        Drawable icon = context.getResources().getDrawable(R.drawable.ic_conference_subscription);
                        // mutate gives this drawable its own state, so tinting it red leaves other
                        // uses of the same resource alone. wrap lets DrawableCompat apply the tint
                        // on older platforms.
                        icon = DrawableCompat.wrap(icon.mutate());
                        DrawableCompat.setTint(icon, Color.RED);
                        vh.iconView.setImageDrawable(icon);
                        break;

                    case "RecordingPerMonth":

                        vh.titleView.setText("Grabación de llamadas por mes".toUpperCase());
                        vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_darkblue));
                        vh.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_record_subscription_month));

                        // May gray the card and hide its button. If the card is drawn as
                        // subscribed further down, the light blue background replaces the gray
                        // one.
                        hideRedundantRecording(vh,suscription);

                        break;

                    case "RecordingPerDay":

                        vh.titleView.setText("Grabación de llamadas por día".toUpperCase());
                        vh.monthSignView.setText(context.getString(R.string.day_sign));
                        vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_darkblue));
                        vh.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_record_subscription_day));

                        hideRedundantRecording(vh, suscription);

                        break;

                    default:

                        // Unknown descriptions show the price as the title instead of the
                        // description.
                        vh.titleView.setText("$" + suscription.price);

                        break;
                }


                // Only cards with a subscription type get a tap handler, the subscribe or
                // unsubscribe state and the active label. Other cards keep only the styling set
                // above.
                if(suscription.idsubscriptionType != null) {

                    vh.activeView.setVisibility(View.INVISIBLE);


                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            itemClickListener.onSuscriptionClick(suscription);
                        }
                    });
                    // Starts from the unsubscribed look, with subscribe text and the price
                    // visible. The else branch replaces it for subscribed cards.
                    TooltipCompat.setTooltipText(vh.actionButton, context.getResources().getText(R.string.subscribe));
                    vh.actionButton.setText(context.getText(R.string.subscribe));
                    vh.monthSignView.setVisibility(View.VISIBLE);
                    vh.costView.setVisibility(View.VISIBLE);
                    vh.priceView.setVisibility(View.VISIBLE);

                    boolean toggle;

                    // Only an explicit false counts as not subscribed. Null (pending) and true
                    // both draw the card as subscribed, and the label below tells them apart.
                    if(suscription.selected!=null && !suscription.selected){

                        toggle=false;
                    }
                    else{

                        TooltipCompat.setTooltipText(vh.actionButton, context.getResources().getText(R.string.unsubscribe));
                        vh.actionButton.setText(context.getText(R.string.unsubscribe));
                        vh.monthSignView.setVisibility(View.INVISIBLE);
                        vh.costView.setVisibility(View.INVISIBLE);
                        vh.priceView.setVisibility(View.INVISIBLE);

                        vh.activeView.setVisibility(View.VISIBLE);

                        if(suscription.selected==null){

                            vh.activeView.setText(R.string.pending);
                            vh.activeView.setTextColor(context.getResources().getColor(R.color.holo_yellow_dark));

                        } else {

                            vh.activeView.setText("ACTIVO");
                            vh.activeView.setTextColor(context.getResources().getColor(R.color.white));
                        }

                        vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_lightblue));
                        toggle = true;
                    }


                    // Copied into a final local so the anonymous listener can capture it. It is
                    // the state the card shows at bind time: true when drawn as subscribed.
                    final boolean toggleValue= toggle;

                    vh.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            itemClickListener.onSuscriptionToggle(suscription, toggleValue);
                        }
                    });

                    // If user type is vendor, influencer or corporate, only view
                    if(user.userType.equals("INFLUENCERS") || user.userType.equals("VENDEDORES")|| user.telcelSubscriberType.equals("CORPORATIVO") ){

                        vh.actionButton.setVisibility(View.INVISIBLE);
                    }

                }

            }

        } catch (Exception e) {
        }
    }

    /**
     * Update data of RecyclerView
     * @param suscriptions
     */
    public final void updateSuscriptions(List<Suscription> suscriptions,List<UserSuscription> userSuscriptions){

        // Replaces both lists. When userSuscriptions is null, only the shown list changes, and
        // noConference and the user's recording flag keep their earlier values.
        this.suscriptions=suscriptions;
        this.userSuscriptions=userSuscriptions;

        if(userSuscriptions!=null) {

            // Computed before the loops. hasSuscription reads the field assigned just above.
            noConference= !hasSuscription("Conference");

            for (UserSuscription userSuscription : userSuscriptions) {

                // Sets selected on the object the user record points to, then on the element of
                // the shown list that indexOf finds equal to it. If these are two different
                // objects, both get the value.
                userSuscription.idsubscriptionType.selected=userSuscription.isActive;

                if (this.suscriptions.indexOf(userSuscription.idsubscriptionType) != -1) {
                    this.suscriptions.get(this.suscriptions.indexOf(userSuscription.idsubscriptionType)).selected = userSuscription.isActive;
                }
            }

           boolean hasRecordings=false;

            for(UserSuscription userSuscription : userSuscriptions) {

                // Only an active subscription counts, and its description must contain "recording"
                // in any case. For example, RecordingPerDay with isActive true sets the flag,
                // while a null isActive does not.
                if (userSuscription.idsubscriptionType.description.toLowerCase().contains("recording") && userSuscription.isActive!=null && userSuscription.isActive) {

                    hasRecordings = true;
                    break;
                }
            }

            if(hasRecordings){

                user.recording=true;

            }
            else{

                user.recording=false;
            }

            // Saved on every call that has user subscriptions, even when the flag is unchanged.
            user.save();
        }
        // Runs even when userSuscriptions is null, so the new list is still shown.
        notifyDataSetChanged();
    }

    /*
    @brief Client onClick listener
 */
    public final void setOnItemClickListener(ListSuscriptionAdapter.OnItemClickListener listener){

        // The tap handlers made in onBindViewHolder call this listener.
        itemClickListener = listener;
    }


    /**
     * Looks for an exact description match on any user subscription, active or not, so a pending
     * or inactive entry still counts.
     */
    private boolean hasSuscription(String suscription){

        if(userSuscriptions == null){

            return false;
        }

        for(UserSuscription userSuscription : userSuscriptions){

            if(userSuscription.idsubscriptionType.description.equals(suscription)){

                return true;
            }
        }

        return false;
    }

    /**
     * Grays a recording card, hides its button and marks the Suscription hidden in three cases:
     * the user has no Conference subscription, the card is the day plan and the month plan is
     * held, or the reverse. The button is made visible first because holders are reused across
     * cards.
     */
    private void hideRedundantRecording(ViewHolder vh,Suscription suscription){

        vh.actionButton.setVisibility(View.VISIBLE);

        if(noConference){

            vh.actionButton.setVisibility(View.INVISIBLE);
            vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_gray));
            suscription.hidden=true;

        }
        else {

            if (suscription.description.contains("RecordingPerDay")) {

                if (hasSuscription("RecordingPerMonth")) {

                    vh.actionButton.setVisibility(View.INVISIBLE);
                    vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_gray));
                    suscription.hidden=true;

                }

            } else if (suscription.description.contains("RecordingPerMonth")) {

                if (hasSuscription("RecordingPerDay")) {

                    vh.actionButton.setVisibility(View.INVISIBLE);
                    vh.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.color_gray));
                    suscription.hidden=true;
                }
            }

        }
    }
}
