/*
 * Drives a RecyclerView over one shared list of mixed items. getItemViewType picks a row kind from
 * each item's class, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * it. Member rows are built in bindMember from the activeCall, isOwner and ownUserGroup state. Row
 * buttons and editors report back through the OnItemClickListener given to setOnItemClickListener,
 * which the holders call without a null check, so it must be set before any row is clicked or
 * focused. removeItem and addItem change the list and notify the view in one step; changes made to
 * the list elsewhere need their own notify call.
 */
package com.lorbetix.conferencia.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.tools.RoundView.RoundedLetterView;

import java.util.List;

/**
 * Rows of the group screen, one kind per item class: a Group is the name editor, a Boolean the
 * add-member row, a UserGroup a member and a String the "created" footer. The list is the
 * activity's own, so its changes show after a notify call.
 */
public class ListUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids. getItemViewType and onCreateViewHolder must agree on them, and both send
     * anything not listed to the footer.
     */
    private static final int typeGroup = 0;
    private static final int typeAddMember = 1;
    private static final int typeMember = 2;
    private static final int typeFooter = 3;

    /**
     * While true, member rows show their call status and a mute button.
     */
    public boolean activeCall;
    /**
     * The signed-in user's membership, null while the group is being created.
     */
    public UserGroup ownUserGroup;
    private List<Object> items;
    /**
     * With isOwner, the pause button shows on every saved member, mute on every connected member,
     * and delete on every row except the user's own.
     */
    private boolean isOwner;
    /**
     * Used only for its resources, to turn colour resource ids into colours while binding.
     */
    private CreateGroupActivity activity;
    /**
     * Package-private and read by every holder's listeners, with no null check.
     */
    OnItemClickListener clickListener;

    public ListUserAdapter(List<Object> items, boolean isOwner, UserGroup currentUserGroup, CreateGroupActivity activity) {
        this.items = items;
        this.isOwner = isOwner;
        this.ownUserGroup = currentUserGroup;
        this.activity = activity;
    }

    public final void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns the live list itself, so any change made through it also needs a notify call before
     * it shows.
     */
    public final List<Object> getItems() {
        return items;
    }

    /**
     * Null when the row at that position is not a member or does not exist.
     */
    public final UserGroup getUserGroup(int position) {
        // An out-of-range position throws IndexOutOfBoundsException and a non-member item throws
        // ClassCastException; the catch turns both into null.
        try {
            return (UserGroup) items.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only UserGroup rows are counted; the group, add-member and footer rows are skipped, and the
     * result is 0 when nobody is paused.
     */
    public final int getPausedCount() {
        int count = 0;
        for (Object item : items) {
            // The instanceof test comes first, so the cast never runs on a non-member row.
            if (item instanceof UserGroup && ((UserGroup) item).getIsPaused())
                count++;
        }
        return count;
    }

    /**
     * position indexes items directly, so it must equal the adapter position; notifyItemRemoved
     * redraws only that row and shifts every later row up by one.
     */
    public final void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The item at position and all items after it move down by one; position may equal the list
     * size to append at the end.
     */
    public final void addItem(int position, UserGroup userGroup) {
        items.add(position, userGroup);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null item fails every instanceof test and so becomes a footer row, as does any String.
        Object item = items.get(position);
        if (item instanceof Group)
            return typeGroup;
        if (item instanceof Boolean)
            return typeAddMember;
        if (item instanceof UserGroup)
            return typeMember;
        return typeFooter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Unknown view types also get the footer layout, which matches the fall-through in
        // getItemViewType.
        switch (viewType) {
            case typeGroup:
                // attachToRoot is false, so the RecyclerView attaches the row itself while the
                // layout params still come from parent.
                return new GroupViewHolder(inflater.inflate(R.layout.item_member_group, parent, false));
            case typeAddMember:
                return new AddMemberViewHolder(inflater.inflate(R.layout.item_member_add, parent, false));
            case typeMember:
                return new MemberViewHolder(inflater.inflate(R.layout.item_member, parent, false));
            default:
                return new FooterViewHolder(inflater.inflate(R.layout.item_member_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Dispatch goes by the holder's class. AddMemberViewHolder has no bind step, so its field
        // keeps whatever text it already has.
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            // group is set before setText because setText fires the TextWatcher. Its
            // afterTextChanged then writes into this Group, not the one from the row's previous
            // use. An empty name, for example, is written back as null.
            vh.group = (Group) item;
            vh.nameEdit.setText(vh.group.name);
        } else if (holder instanceof MemberViewHolder) {
            bindMember((MemberViewHolder) holder, (UserGroup) item);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).text.setText((String) item);
        }
    }

    private void bindMember(MemberViewHolder vh, UserGroup userGroup) {
        // The membership must carry a user, since its fields are read right away.
        User user = userGroup.iduser;
        // Registered or contact-matched users show their own name, others the contact name; the
        // number stands in when there is no name.
        String name = user.edited || user.isUser ? user.userName : userGroup.contactName;
        if (name == null)
            name = user.phoneNumber;
        vh.name.setText(name);

        // Clearing the image first stops a recycled row from keeping the previous member's photo,
        // and the getDrawable test below then chooses between the photo and the letters.
        vh.photo.setImageDrawable(null);
        if (user.picture != null)
            vh.photo.setImageURI(Uri.parse(user.picture));
        if (vh.photo.getDrawable() != null) {
            vh.photo.setVisibility(View.VISIBLE);
            vh.letter.setVisibility(View.GONE);
        } else {
            vh.photo.setVisibility(View.GONE);
            // name here is the display name or the phone number chosen above.
            vh.letter.setTitleText(getInitials(name));
            // A colour is picked anew on every bind, so a rebound row can change colour.
            vh.letter.setBackgroundColor(activity.getResources().getColor(AccessData.pickRandomColor()));
            vh.letter.setVisibility(View.VISIBLE);
        }

        // False for every row while ownUserGroup is null; otherwise the result depends on
        // UserGroup.equals.
        boolean ownRow = userGroup.equals(ownUserGroup);
        boolean paused = userGroup.getIsPaused();
        // Paused members' names are drawn at half opacity.
        vh.name.setAlpha(paused ? 0.5f : 1f);

        if (activeCall) {
            String status = userGroup.getUserStatus();
            // Constant-first equals handles a null status. EnsilencioOn gives muted and connected;
            // Conectado or EnsilencioOff give connected only; anything else, such as Desconectado
            // or null, gives disconnected.
            boolean muted = "EnsilencioOn".equals(status);
            boolean connected = muted || "Conectado".equals(status) || "EnsilencioOff".equals(status);
            vh.status.setText(muted ? R.string.status_muted : connected ? R.string.status_connected : R.string.status_disconnected);
            vh.status.setVisibility(View.VISIBLE);
            // Mute shows only for connected members, and then only to the owner or on the user's
            // own row.
            vh.mute.setVisibility(connected && (isOwner || ownRow) ? View.VISIBLE : View.GONE);
            // The mute icon turns red when muted and dark blue otherwise.
            vh.mute.setColorFilter(activity.getResources().getColor(muted ? R.color.color_red : R.color.color_darkblue));
        } else {
            vh.status.setVisibility(View.GONE);
            vh.mute.setVisibility(View.GONE);
        }
        // Pausing needs a saved group and member; only the owner pauses or removes others.
        vh.pause.setVisibility(ownUserGroup != null && userGroup.getIduserGroup() != null && (isOwner || ownRow) ? View.VISIBLE : View.GONE);
        // The pause icon turns red when the member is paused and dark blue otherwise.
        vh.pause.setColorFilter(activity.getResources().getColor(paused ? R.color.color_red : R.color.color_darkblue));
        // The owner can delete other members; no one gets a delete button on their own row.
        vh.delete.setVisibility(isOwner && !ownRow ? View.VISIBLE : View.GONE);
    }

    /**
     * "Ana Lopez" gives "AL", "Ana" gives "AN", "+52..." gives "+5".
     */
    private static String getInitials(String name) {
        // The trimmed name is split on runs of spaces, so "  Ana   Maria Lopez" gives the words
        // Ana, Maria and Lopez, and the first letters of the first two words give "AM".
        String[] words = name.trim().split(" +");
        if (words.length > 1)
            return (words[0].substring(0, 1) + words[1].substring(0, 1)).toUpperCase();
        // A one-character name gives that one character, and an empty name gives an empty string.
        return name.substring(0, Math.min(2, name.length())).toUpperCase();
    }

    /**
     * Positions passed here come from getAdapterPosition at click time and are
     * RecyclerView.NO_POSITION (-1) while the row is being removed.
     */
    public interface OnItemClickListener {

        void onDeleteClick(View view, int position);

        /**
         * Receives a new User whose only field set is the trimmed phone number, which may be
         * empty.
         */
        void onAddUser(User user);

        void onMuteClick(View view, int position);

        void onCollapseHeader();

        void onPauseClick(int position);
    }

    /**
     * Typing in either editor collapses the header, so the rows stay in sight above the keyboard.
     */
    private final View.OnFocusChangeListener collapseOnFocus = new View.OnFocusChangeListener() {
        // Only gaining focus collapses the header; losing focus does nothing.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                clickListener.onCollapseHeader();
        }
    };

    /**
     * group stays null until the first bind, and the text watcher checks for that.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public EditText nameEdit;
        Group group;

        public GroupViewHolder(View view) {
            super(view);
            nameEdit = (EditText) view.findViewById(R.id.editText1);
            nameEdit.setOnFocusChangeListener(collapseOnFocus);
            // The typed name goes straight into the row's Group; an empty field leaves no name.
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text typed before the first bind, or restored by the system, is ignored
                    // while group is null.
                    if (group != null)
                        group.name = s.length() > 0 ? s.toString() : null;
                }
            });
        }
    }

    public class AddMemberViewHolder extends RecyclerView.ViewHolder {
        public EditText numberEdit;

        public AddMemberViewHolder(View view) {
            super(view);
            numberEdit = (EditText) view.findViewById(R.id.editTextNumber);
            numberEdit.setOnFocusChangeListener(collapseOnFocus);
            // The activity checks and formats the typed number before adding the member.
            view.findViewById(R.id.paperButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is cleared before the callback, so a press on an empty or blank
                    // field still calls onAddUser, with an empty number.
                    User user = new User();
                    user.phoneNumber = numberEdit.getText().toString().trim();
                    numberEdit.setText("");
                    clickListener.onAddUser(user);
                }
            });
            // The clear button only empties the field and never calls the listener.
            view.findViewById(R.id.ic_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numberEdit.setText("");
                }
            });
        }
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView status;
        public ImageView photo;
        public RoundedLetterView letter;
        public ImageView mute;
        public ImageView pause;
        public ImageView delete;

        public MemberViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.member_name);
            status = (TextView) view.findViewById(R.id.member_status);
            photo = (ImageView) view.findViewById(R.id.member_photo);
            letter = (RoundedLetterView) view.findViewById(R.id.member_letter);
            mute = (ImageView) view.findViewById(R.id.member_mute);
            pause = (ImageView) view.findViewById(R.id.member_pause);
            delete = (ImageView) view.findViewById(R.id.member_delete);
            // Listeners are set once per holder and read the position when clicked, so they stay
            // correct as the row is reused at other positions.
            mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onMuteClick(v, getAdapterPosition());
                }
            });
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onPauseClick(getAdapterPosition());
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onDeleteClick(v, getAdapterPosition());
                }
            });
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public FooterViewHolder(View view) {
            super(view);
            // The footer layout must use the platform id text1 for its TextView.
            text = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
