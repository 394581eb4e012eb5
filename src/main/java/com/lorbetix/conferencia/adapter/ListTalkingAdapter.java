/*
 * Shows each UserGroup member of a call as a round photo or, when no usable picture exists, as a
 * round badge with initials. The context and group list come from the constructor. Each bind hides
 * both views, then tests the picture by loading it. On failure it clears the picture field, so
 * later binds go straight to initials.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.tools.RoundView.RoundedLetterView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.List;

/**
 * RecyclerView called to show all user images/initials active at the call
 **/
public class ListTalkingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /*
    * Views to handle
    * */
    private Context context;
    private List<UserGroup> groups;
    private final User user;

    public ListTalkingAdapter(Context context, List<UserGroup> groups) {
        this.context = context;
        this.user = AccessData.getCurrentUser();
        this.groups = groups;
    }
    /**
     * Returns null for any position the list cannot supply, and onBindViewHolder then leaves that
     * holder untouched.
     */
    private UserGroup getGroup(int position) {
        try {
            return groups.get(position);
        } catch (Exception e) {
            return null;
        }
    }
    /*
    * Inflates each RecyclerView item
    * */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.talking_person, parent, false);
        return new ViewHolder(view);
    }

    /*
    * Handles each RecyclerView item
    * */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        final UserGroup group = getGroup(position);
        if (group != null) {

            // Both views are hidden first because holders are reused. The branch below shows
            // exactly one of them.
            vh.letterView.setVisibility(View.GONE);
            vh.photoView.setVisibility(View.GONE);

            if (group.iduser.picture != null) {
                Uri uri = Uri.parse(group.iduser.picture);
                try {
                    // The decoded bitmap is discarded; the call only tests that the image can be
                    // read. A failure, including running out of memory, sets picture to null on
                    // the user object itself, so this bind and later ones fall back to initials.
                    MediaStore.Images.Media.getBitmap(
                            context.getContentResolver(), uri);
                } catch (IOException | OutOfMemoryError e) {
                    // Invalid image
                    group.iduser.picture = null;
                }
            }
            if (group.iduser.picture != null) {
                vh.photoView.setImageURI(Uri.parse(group.iduser.picture));
                vh.photoView.setVisibility(View.VISIBLE);
            } else {
                String contactName = group.iduser.userName;
                // The group's contact name is used only for a contact who is not an app user and
                // has not been edited, and only when that name is set.
                if (!group.iduser.edited && !group.iduser.isUser && group.contactName != null) {
                    contactName = group.contactName;
                }
                String userInitials;
                // Two or more words take the first letter of each of the first two, e.g. "Ana
                // Lopez" gives "AL". One word takes its first two characters, e.g. "Ana" gives
                // "AN", or the whole word when shorter.
                String[] words = contactName.trim().split(" +");
                if (words.length > 1) {
                    String initial0 = words[0].substring(0, 1);
                    String initial1 = words[1].substring(0, 1);
                    userInitials = initial0 + initial1;
                } else {
                    userInitials = contactName.substring(0, Math.min(2, contactName.length()));
                }

                // Upper-cased so, for example, "ana" yields "AN".
                userInitials = userInitials.toUpperCase();
                vh.letterView.setTitleText(userInitials);
                vh.letterView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /*
    * Holds all views to handle
    * */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RoundedLetterView letterView;
        public RoundedImageView photoView;

        /*
        @brief accessor
        @param view
         */
        public ViewHolder(View view) {
            super(view);
            letterView = (RoundedLetterView) view.findViewById(R.id.letter_view2);
            photoView = (RoundedImageView) view.findViewById(R.id.rounded_view2);
            letterView.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
        }
    }

}
