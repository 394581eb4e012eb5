/*
 * Drives a RecyclerView of group cards. Each card holds a two-page ViewPager: page 0 shows the
 * group name, member names and a composite avatar, and the phone button or a swipe moves to page
 * 1. The constructor appends an empty Group to the list and fills swipedStates with one
 * SHOWING_PRIMARY_CONTENT entry per row. Each bound pager's page listener writes its row's entry,
 * and row clicks read it to slide back to page 0 instead of opening the group. Member data comes
 * from AccessData on each bind. Avatars come from member pictures or from initials drawn on
 * letterView and captured with captureBitmap. Taps go to an OnItemClickListener that must be set
 * first.
 */
package com.lorbetix.conferencia.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TooltipCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.tools.AvatarGroup.CircularImageView;
import com.lorbetix.conferencia.tools.RoundView.RoundedLetterView;
import com.lorbetix.conferencia.tools.ViewPagerAdapterHoopla.ViewPagerAdapterImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListGroupAdapter extends RecyclerView.Adapter {

    // Renders the given view into a standalone bitmap
    private static Bitmap captureBitmap(final View viewGroup) {
        // Measures with UNSPECIFIED specs so the view takes its natural size, then lays it out at
        // that size. The drawing cache is copied with createBitmap because disabling caching
        // destroys the cache bitmap. The 10 px padding is set on the view itself and stays on it.
        viewGroup.setDrawingCacheEnabled(true);
        viewGroup.setPadding(10, 10, 10, 10);
        viewGroup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final double measuredWidth = viewGroup.getMeasuredWidth();
        final double measuredHeight = viewGroup.getMeasuredHeight();

        final double xFactor = 1;
        // An xFactor of 1 keeps the measured size, so a 120x120 measurement lays out as 120x120.
        viewGroup.layout(0, 0, (int) Math.round(measuredWidth * xFactor), (int) Math.round(measuredHeight * xFactor));
        viewGroup.buildDrawingCache();
        final Bitmap cacheBmp = viewGroup.getDrawingCache();
        // Returns null when no cache bitmap could be built.
        if (null == cacheBmp)
            return null;
        final Bitmap viewBmp = Bitmap.createBitmap(cacheBmp);
        viewGroup.setDrawingCacheEnabled(false);
        return viewBmp;
    }
    private Activity activity;
    private User currentUser;
    /**
     * The caller's own list, which the constructor, removeGroup and insertGroup change in place.
     */
    private List<Group> groups;
    /**
     * Set only by the constructor, to cardgroup_inner_content whatever argument is passed.
     */
    private int layoutResId;
    OnItemClickListener clickListener;

    /**
     * Indexed by adapter position, with one entry per row present at construction. Page listeners
     * write it and click handlers read it.
     */
    List<SwipedState> swipedStates;

    public final void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Exceptions such as an out-of-range position are swallowed, and the list is left unchanged.
     */
    public final void removeGroup(int position) {
        try {
            groups.remove(position);
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * If position is outside 0..size, add throws and the group is appended with a full refresh
     * instead. For example, inserting at 10 into a 4-item list puts the group at index 4.
     */
    public final void insertGroup(int position, Group group) {
        try {
            groups.add(position, group);

            notifyItemInserted(position);
        } catch (Exception e) {
            groups.add(group);
            notifyDataSetChanged();
        }
    }

    public final void updateGroups(List<Group> newList) {
        groups = newList;
        notifyDataSetChanged();
    }

    /**
     * Sends a range-change notice for rows 0 to the new size minus 1, whereas updateGroups
     * refreshes everything.
     */
    public final void setGroups(List<Group> newList) {
        groups = newList;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Each group is saved with activeConference false and an empty number before every row is
     * redrawn.
     */
    public final void clearActiveConferences() {
        for (Group group : groups) {
            group.activeConference = false;
            group.number = "";
            group.save();
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    public int selectedIndex = 0;


    /**
     * Swaps in a new empty list, so later changes no longer reach the caller's list.
     */
    public final void clearGroups() {
        groups = new ArrayList();
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return groups.size();
    }

    /**
     * onBindViewHolder renders any group whose idgroup is null as a blank row with no actions. The
     * loop below runs over the same list after the append, so 3 groups give 4 swipedStates
     * entries.
     */
    public ListGroupAdapter(List<Group> groups, int layoutResId, Activity activity) {
        this.groups = groups;
        // Empty placeholder group appended at the end of the list
        Group group = new Group();

        this.groups.add(group);
        this.activity = activity;
        this.layoutResId = R.layout.cardgroup_inner_content;

        this.currentUser = AccessData.getCurrentUser();

        swipedStates = new ArrayList<>();

        for(int j=0; j<groups.size(); j++){
            swipedStates.add(j, SwipedState.SHOWING_PRIMARY_CONTENT);
        }
    }

    /**
     * The page a row's pager last settled on: primary is page 0, secondary is page 1.
     */
    public enum SwipedState{

        SHOWING_PRIMARY_CONTENT,

        SHOWING_SECONDARY_CONTENT
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int adapterPosition) {

        final ViewHolder pagerHolder = (ViewHolder) holder;

        try {

            // Resets recycled state first: the pager goes back to page 0 and the avatar is made
            // visible, since the blank-row branch hides it.
            pagerHolder.pager.setCurrentItem(0);
            pagerHolder.avatarView.setVisibility(View.VISIBLE);

            // A position past the end of the list binds nothing and keeps the reset state.
            if (groups.size() <= adapterPosition) {
                return;
            }

            final Group group = groups.get(adapterPosition);
            // Blank row: a no-op click listener replaces the recycled one so an earlier group's
            // click cannot fire. Every element is cleared or hidden and swiping is blocked.
            if (group.idgroup == null) {

                pagerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                    }
                });

                pagerHolder.mainTitle.setText("");

                pagerHolder.silenceImage.setVisibility(View.GONE);

                pagerHolder.avatarView.setVisibility(View.GONE);
                pagerHolder.imageButton.setVisibility(View.GONE);

                disablePagerTouch(pagerHolder.pager);

                pagerHolder.contactNumber.setText("");
                pagerHolder.letterView.setVisibility(View.GONE);
                return;
            }

            pagerHolder.silenceImage.setVisibility(View.GONE);

            pagerHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // size()-1 > position leaves out the last entry, which belongs to the appended
                    // placeholder. With 4 entries, positions 0 to 2 read their state. When that
                    // state shows page 1, a tap slides back to page 0 instead of opening the
                    // group.
                    if(swipedStates.size()-1>adapterPosition) {

                        if(swipedStates.get(adapterPosition).equals(SwipedState.SHOWING_SECONDARY_CONTENT)){

                            pagerHolder.pager.setCurrentItem(0, true);
                        }else{
                            clickListener.onGroupClick(group);
                        }


                    }else{
                        clickListener.onGroupClick(group);
                    }
                }
            });

            // Uses the same rule as the row click, applied to the info container.
            pagerHolder.chatInfoContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    if(swipedStates.size()-1>adapterPosition) {

                        if(swipedStates.get(adapterPosition).equals(SwipedState.SHOWING_SECONDARY_CONTENT)){

                            pagerHolder.pager.setCurrentItem(0, true);
                        }else{

                            clickListener.onGroupClick(group);
                        }


                    }else{

                        clickListener.onGroupClick(group);
                    }
                }
            });

            List<UserGroup> userGroups = AccessData.getUserGroupsForGroup(group);
            final int userGroupsSize = userGroups.size();

            pagerHolder.letterView.setVisibility(View.VISIBLE);
            // The current user's membership decides whether the conference animation and call
            // controls are set up at all.
            final UserGroup userGroup = AccessData.getUserGroupByGroupAndUser(group.getId(), currentUser.getId());

            final ArrayList<Bitmap> bitmaps = new ArrayList<>();
            final StringBuilder usersString = new StringBuilder();

            if (userGroup != null) {
                if (group.activeConference) {
                    pagerHolder.animationView.setVisibility(View.VISIBLE);
                    pagerHolder.animationView.playAnimation();
                } else {
                    pagerHolder.animationView.setVisibility(View.GONE);
                }

                // A paused membership shows the silence icon, hides the call button and locks the
                // pager on page 0.
                if (userGroup.getIsPaused()) {

                    pagerHolder.silenceImage.setVisibility(View.VISIBLE);
                    pagerHolder.imageButton.setVisibility(View.GONE);

                    disablePagerTouch(pagerHolder.pager);
                } else {
                    pagerHolder.imageButton.setVisibility(View.VISIBLE);
                    pagerHolder.imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.phoneselector));

                    // Swiping to the call actions is enabled only when the group has more than one
                    // member; otherwise the pager is locked.
                    if(userGroups.size()>1){

                        // Clears the touch blocker a blank or paused row left on a recycled pager.
                        pagerHolder.pager.setOnTouchListener(null);
                        pagerHolder.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                            // A new listener replaces the old one on each bind, so this starts at
                            // 0, matching the page reset above.
                            int currentPage = 0;

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                try {

                                    // Only a change in the reported page updates swipedStates; for
                                    // example, settling on page 1 records
                                    // SHOWING_SECONDARY_CONTENT. If set fails for a position
                                    // beyond swipedStates, the catch ignores it.
                                    if (position == currentPage)
                                        return;

                                    switch (position) {
                                        case 0:
                                            swipedStates.set(adapterPosition, SwipedState.SHOWING_PRIMARY_CONTENT);
                                            break;

                                        case 1:
                                            swipedStates.set(adapterPosition, SwipedState.SHOWING_SECONDARY_CONTENT);
                                            break;
                                    }

                                    currentPage = position;
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }

                            @Override
                            public void onPageSelected(int position) {

                            }
                        });

                        pagerHolder.imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                pagerHolder.pager.setCurrentItem(1, true);
                            }
                        });

                        pagerHolder.firstButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                // The listener receives button code 2 for the first button and 1
                                // for the second.
                                clickListener.onActionClick(v, group, 2);
                            }
                        });

                        pagerHolder.secondButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                clickListener.onActionClick(v, group, 1);
                            }
                        });
                    }else{
                        disablePagerTouch(pagerHolder.pager);
                    }

                }
            }
            // Tagging the row with its Group lets anything holding the view recover it.
            pagerHolder.itemView.setTag(group);
            AccessData.getAllUserGroups();
            String separator = "";
            // Uses the full member list before it is trimmed. A member whose user record is edited
            // shows userName; otherwise the membership's contactName is shown. Names are joined
            // with ", ", e.g. "A, B, C".
            for (UserGroup thisUserGroup : userGroups) {
                final User member = AccessData.getUserById(thisUserGroup.iduser.iduser);
                if (member.edited) {
                    usersString.append(separator).append(thisUserGroup.iduser.userName);
                } else {
                    usersString.append(separator).append(thisUserGroup.contactName);
                }
                separator = ", ";
            }
            pagerHolder.mainTitle.setText(group.name);

            // letterView is measured at its natural size so the initials can be sized to 60% of
            // its width; a 100 px wide view gets 60 px text.
            pagerHolder.letterView.setDrawingCacheEnabled(true);
            final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            pagerHolder.letterView.measure(measureSpec, measureSpec);
            final double measuredWidth = pagerHolder.letterView.getMeasuredWidth();

            pagerHolder.letterView.setTitleSize((float) (measuredWidth * 0.60));

            // With more than four members, the first avatar is a "+N" badge counting the members
            // not shown, followed by three random members. For example, 7 members give "+4" and
            // three faces, while exactly four members are all shown. Copying into a LinkedList
            // keeps the shuffle off the list AccessData returned.
            if(userGroups.size()>4) {

                // Show a "+N" avatar and only three randomly chosen participants
                pagerHolder.letterView.setTitleText("+" + Integer.toString(userGroupsSize - 3));
                bitmaps.add(captureBitmap(pagerHolder.letterView));

                userGroups = new LinkedList<>(userGroups);
                Collections.shuffle(userGroups);

                userGroups = userGroups.subList(0, 3);
            }

            // With no members, the row gets a stock avatar, the no-phone button image and a
            // no-participant label.
            if (userGroups.size() <= 0) {

                bitmaps.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_user));
                pagerHolder.imageButton.setImageResource(R.drawable.nophonecanvasselector);
                usersString.append(activity.getString(R.string.noParticipant));

            } else {

                for (UserGroup userGroupNext : userGroups) {

                    Bitmap bitmap = null;

                    // Pictures are read as content URIs. A read failure or a memory error leaves
                    // bitmap null, so the initials fallback is used.
                    if (userGroupNext.iduser.picture != null) {

                        final Uri imageUri = Uri.parse(userGroupNext.iduser.picture);

                        try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {

                            bitmap = BitmapFactory.decodeStream(stream);
                        } catch (IOException e) {

                        } catch (OutOfMemoryError e) {

                        }
                    }

                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    } else {

                        String name = userGroupNext.iduser.userName;

                        if (!userGroupNext.iduser.edited) {

                            name = userGroupNext.contactName;
                        }

                        // "alpha beta" gives "AB", "gamma" gives "GA" and "x" stays "X". The same
                        // hidden letterView is recoloured and captured for each member who has no
                        // picture.
                        if (name != null) {

                            // Initials drawn on a random colour as a fallback avatar
                            String[] names = name.trim().split(" +");
                            if (names.length > 1) {
                                names = new String[]{names[0].substring(0, 1) + names[1].substring(0, 1)};
                            } else if (names[0].length() >= 2) {
                                names = new String[]{names[0].substring(0, 2)};
                            }
                            final String initials = names[0].toUpperCase();
                            pagerHolder.letterView.setTitleText(initials);
                            pagerHolder.letterView.setBackgroundColor(this.activity.getResources().getColor(AccessData.pickRandomColor()));
                            final Bitmap viewBmp = captureBitmap(pagerHolder.letterView);
                            bitmaps.add(viewBmp);
                        }
                    }
                }
            }

            // Avatar bitmaps are replaced only when at least one was produced; otherwise the
            // recycled ones remain.
            if (bitmaps.size() > 0) {

                pagerHolder.avatarView.setBitmaps(bitmaps);
            }

            pagerHolder.contactNumber.setText(usersString.toString());
            // letterView serves only as a drawing surface for captureBitmap, so it is hidden again
            // here and also in the catch below.
            pagerHolder.letterView.setVisibility(View.GONE);
            pagerHolder.contactNumber.setSelected(true);
        } catch (Exception e) {

            // A failure partway through leaves the row partly filled, but the helper view is still
            // hidden.
            pagerHolder.letterView.setVisibility(View.GONE);
        }

    }

    /**
     * Consuming every touch blocks swiping. The listener stays on the recycled pager until a row
     * that can be swiped clears it.
     */
    private void disablePagerTouch(final ViewPager viewpager){

        // Returning true consumes each touch before ViewPager can handle it, so swiping is
        // blocked.
        viewpager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // Each row gets its own ViewPagerAdapterImpl and is stretched to the full screen width,
        // taken from the system display metrics.
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutResId, viewGroup, false);
        final ViewPagerAdapterImpl adapter  = new ViewPagerAdapterImpl();
        final ViewPager  pager   = (ViewPager) itemView.findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        final Resources system = Resources.getSystem();
        final DisplayMetrics displayMetrics = system.getDisplayMetrics();

        itemView.getLayoutParams().width = displayMetrics.widthPixels;
        itemView.requestLayout();

        final ViewHolder holder = new ViewHolder(itemView);

        return holder;
    }

    /**
     * onActionClick receives the tapped view, the group and a button code (2 for the first button,
     * 1 for the second). onGroupClick receives taps on a row that holds a real group.
     */
    public interface OnItemClickListener {

        void onActionClick(View v, Group group, int idBtn);

        void onGroupClick(Group group);
    }

    /**
     * Not static, so the constructor can use the adapter's activity for tint colours and tooltip
     * text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public AppCompatImageView imageButton;
        public TextView mainTitle;
        public LottieAnimationView animationView;
        public RoundedLetterView letterView;
        public ViewPager pager;
        public TextView contactNumber;
        public View primaryContentCard;
        public View chatInfoContainer;

        public ImageView firstButton;
        public ImageView secondButton;

        public ImageView silenceImage;

        public CircularImageView avatarView;

        public ViewHolder(View itemView) {

            super(itemView);

            pager = (ViewPager) itemView.findViewById(R.id.viewPager);

            animationView = (LottieAnimationView) itemView.findViewById(R.id.animation_view);
            primaryContentCard = itemView.findViewById(R.id.primaryContentCardView);
            letterView = (RoundedLetterView) itemView.findViewById(R.id.letter_view);
            mainTitle = (TextView) itemView.findViewById(R.id.card_main_inner_simple_title);
            contactNumber = (TextView) itemView.findViewById(R.id.contactListItemNumber);
            imageButton = (AppCompatImageView) itemView.findViewById(R.id.imageButton);

            chatInfoContainer = itemView.findViewById(R.id.chatListItemInfoContainer);

            firstButton = (ImageView) itemView.findViewById(R.id.btn1);
            secondButton = (ImageView) itemView.findViewById(R.id.btn2);

            ViewCompat.setBackgroundTintList(firstButton, ContextCompat.getColorStateList(activity, R.color.white));
            ViewCompat.setBackgroundTintList(secondButton, ContextCompat.getColorStateList(activity, R.color.white));

            silenceImage = (ImageView) itemView.findViewById(R.id.silenceImg);



            avatarView = (CircularImageView) itemView.findViewById(R.id.circularImageView1);

            // The silence icon starts hidden and is shown only by a bind for a paused membership.
            silenceImage.setVisibility(View.GONE);

            TooltipCompat.setTooltipText(imageButton, activity.getResources().getText(R.string.make_call));
            TooltipCompat.setTooltipText(firstButton, activity.getResources().getText(R.string.call_allexplain));
            TooltipCompat.setTooltipText(secondButton, activity.getResources().getText(R.string.callInexplain));
        }
    }
}
