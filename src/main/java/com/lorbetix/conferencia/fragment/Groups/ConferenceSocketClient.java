/*
 * Keeps one screen's conference view in step with the server's event socket. Each incoming text is
 * parsed into an Action and applied to the activity's membersList, talkingUsers, adapters, avatar
 * and call controls. The client reads and writes the activity's fields directly, including the
 * static CreateGroupActivity.currentGroup. The activity must therefore have currentUser,
 * currentUserGroup, currentGroup and its views ready before the socket connects. Socket callbacks
 * arrive off the main thread, which is why view changes go through runOnUiThread.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.util.Log;
import android.view.View;

import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.Action;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;

import java.net.URI;
import java.util.Date;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Sends a Join action from onOpen and routes every text given to onMessage into handleMessage, which
 * updates the member and talking lists.
 */
class ConferenceSocketClient extends WebSocketClient {
    /**
     * The owning screen; every piece of state this client touches lives there.
     */
    final CreateGroupActivity activity;

    /**
     * The draft chooses the WebSocket protocol version; connecting is left to the caller.
     */
    ConferenceSocketClient(CreateGroupActivity createGroupActivity, URI uri, Draft draft) {
        super(uri, draft);
        this.activity = createGroupActivity;
    }

    @Override
    public final void onOpen(ServerHandshake serverHandshake) {
        // currentUser must already be set, since its phone number is read here and again below.
        Log.i("Websocket join", this.activity.currentUser.phoneNumber);
        Action action = new Action();
        action.userNumber = this.activity.currentUser.phoneNumber;
        action.type = "Join";
        action.value = "Join";
        // Only Action fields annotated with @Expose are serialized; type and value are both "Join"
        // and userNumber is the current user's phone number.
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(action);
        // The Join is sent through the activity's webSocketClient field rather than through this
        // object, so that field must already hold this client when the socket opens.
        this.activity.webSocketClient.send(json);
    }

    @Override
    public final void onMessage(String s) {
        // The full message text is logged.
        Log.i("WebsocketTODOS", "message received " + s);
        handleMessage(s);
    }

    @Override
    public final void onClose(int code, String reason, boolean remote) {
        // Closing is only logged; this class never reconnects.
        Log.i("WEBSOCKET CLOSE", "message received " + reason);
    }

    @Override
    public final void onError(Exception e) {
        // Errors are only logged; no state changes.
        Log.i("WEBSOCKET ERROR", "message received " + e.getMessage());
    }

    private void handleMessage(String s) {
        // createdAt is reset before parsing, so even a message that fails to parse keeps the timer
        // task from calling checkConference.
        this.activity.createdAt = new Date();
        // Logs the time the message arrived.
        Log.w("Thread Socket message", this.activity.createdAt.toString() + " ");
        // Any exception here, from null fields, non-numeric ids or missing users, is logged and
        // the message dropped. Runnables posted with runOnUiThread run later on the UI thread
        // unless already there, and their exceptions are not caught by this block.
        try {
            // Fields of Action without @Expose are never read from the JSON and keep their
            // defaults.
            final Action action = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(s, Action.class);
            // Messages without a group id are matched by conference number
            if (action.idgroup.equals("")) {
                // Plus signs are stripped from both numbers, so "+123" and "123" compare equal; a
                // message for another conference number ends at the final return.
                String conferenceNumber = action.conferenceNumber.replace("+", "");
                // Stripping '+' matches the form that AccessData.getUserByPhoneNumber expects.
                final String senderNumber = action.userNumber.replace("+", "");
                // currentGroup and its number must be set; a message for another conference number
                // falls through to the final return.
                if (conferenceNumber.equals(CreateGroupActivity.currentGroup.number.replace("+", ""))) {
                    int i;
                    final User userByPhoneNumber;
                    Group group;
                    final UserGroup userGroup;
                    // The value is mapped to a code: ConferenceBegin gives 1, ConferenceEnd gives
                    // 0, and any other value gives -1, which is treated as a member event.
                    switch (action.value) {
                        case "ConferenceBegin":
                            i = 1;
                            break;
                        case "ConferenceEnd":
                            i = 0;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    switch (i) {
                        case 0:
                            Log.w("conferenceend", "conferenced  after if");
                            // The statuses are saved on the socket thread, before any view is
                            // touched.
                            try {
                                // Every member is marked Desconectado and saved before the screen
                                // is cleared and the activity recreated; entries that are not
                                // UserGroup are skipped.
                                for (Object next : this.activity.membersList) {
                                    if (next instanceof UserGroup) {
                                        ((UserGroup) next).setUserStatus("Desconectado");
                                        ((UserGroup) next).save();
                                    }
                                }
                                // The views are reset on the UI thread, and recreate comes last so
                                // that the rebuilt screen reloads the saved Desconectado statuses.
                                this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.talkingUsers.clear();
                                        activity.talkingAdapter.notifyDataSetChanged();
                                        activity.groupAvatar.setVisibility(View.VISIBLE);
                                        Log.w("conferenceend", "hide button");
                                        activity.callActionLayout.setVisibility(View.GONE);
                                        activity.setCallState(false);
                                        activity.recreate();
                                    }
                                });
                                return;
                            } catch (Exception e) {
                                Log.w("conferenceend", e.getMessage());
                                return;
                            }
                        // Conference begin only switches on the call controls and leaves the
                        // member list as it is.
                        case 1:
                            this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.setCallState(true);
                                    // The fab keeps its layout space while the call is active.
                                    activity.fab.setVisibility(View.INVISIBLE);
                                }
                            });
                            return;
                        default:
                            // Any other value is a status for the sender's phone number; nothing
                            // happens when no local user has that number.
                            userByPhoneNumber = AccessData.getUserByPhoneNumber(senderNumber);
                            // The membership built below points at the screen's group, not at one
                            // read from the message.
                            group = CreateGroupActivity.currentGroup;
                            if (userByPhoneNumber != null) {
                                // The new UserGroup is only a probe for list lookups through
                                // equals and is never saved.
                                userGroup = new UserGroup();
                                userGroup.iduser = userByPhoneNumber;
                                userGroup.idgroup = group;
                                // The probe also carries the new status.
                                userGroup.setUserStatus(action.value);
                                this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runnable runs on the UI thread, so all list and
                                        // adapter changes below happen there.
                                        UserGroup member;
                                        switch (action.value) {
                                            case "Conectado":
                                            case "Desconectado":
                                            case "EnsilencioOn":
                                            case "EnsilencioOff":
                                                // contains and indexOf find the stored member
                                                // through UserGroup.equals on this freshly built
                                                // object, so the match depends on which fields that
                                                // equality compares.
                                                if (activity.membersList.contains(userGroup)) {
                                                    // The stored member, not the probe, is updated and
                                                    // saved, so the change reaches the database.
                                                    member = (UserGroup) activity.membersList.get(activity.membersList.indexOf(userGroup));
                                                    member.setUserStatus(action.value);
                                                    member.save();
                                                    // The list's indexOf is used again to redraw only
                                                    // that member's row.
                                                    activity.userAdapter.notifyItemChanged(activity.membersList.indexOf(member));
                                                }
                                                // Any presence or mute change also takes the user
                                                // off the talking list; the avatar shows only when
                                                // nobody is left talking.
                                                activity.talkingUsers.remove(userGroup);
                                                activity.talkingAdapter.notifyDataSetChanged();
                                                if (activity.talkingUsers.size() == 0) {
                                                    activity.groupAvatar.setVisibility(View.VISIBLE);
                                                    return;
                                                } else {
                                                    activity.groupAvatar.setVisibility(View.GONE);
                                                    return;
                                                }
                                            case "HablandoStart":
                                                // appBarExpanded decides which of the two talking
                                                // lists is shown.
                                                if (activity.appBarExpanded) {
                                                    activity.talkingRecyclerView.setVisibility(View.VISIBLE);
                                                } else {
                                                    activity.talkingRecyclerView2.setVisibility(View.VISIBLE);
                                                }
                                                // Removing before adding keeps a user from appearing
                                                // twice when HablandoStart repeats. A membership not
                                                // stored yet is not added.
                                                member = AccessData.getUserGroupByGroupAndUser(CreateGroupActivity.currentGroup.getId(), userByPhoneNumber.getId());
                                                // The adapter is notified after the removal and
                                                // again after the add, so the list is redrawn in
                                                // both states.
                                                activity.talkingUsers.remove(member);
                                                activity.talkingAdapter.notifyDataSetChanged();
                                                if (member != null)
                                                    activity.talkingUsers.add(member);
                                                activity.groupAvatar.setVisibility(View.GONE);
                                                activity.talkingAdapter.notifyDataSetChanged();
                                                return;
                                            case "HablandoStop":
                                                // The user and membership are looked up again by the
                                                // sender's number before being removed from the
                                                // talking list.
                                                User userByPhoneNumber = AccessData.getUserByPhoneNumber(senderNumber);
                                                UserGroup userGroup2 = AccessData.getUserGroupByGroupAndUser(CreateGroupActivity.currentGroup.getId(), userByPhoneNumber.getId());
                                                activity.talkingUsers.remove(userGroup2);
                                                // The avatar returns only when nobody is left
                                                // talking; otherwise it stays as it was.
                                                if (activity.talkingUsers.size() == 0) {
                                                    activity.groupAvatar.setVisibility(View.VISIBLE);
                                                }
                                                activity.talkingAdapter.notifyDataSetChanged();
                                                return;
                                            // ConferenceStart has no outer case, so it is handled
                                            // here only when the sender's number matches a local
                                            // user.
                                            case "ConferenceStart":
                                            case "ConferenceBegin":
                                                activity.setCallState(true);
                                                activity.fab.setVisibility(View.INVISIBLE);
                                                return;
                                            case "ConferenceEnd":
                                                Log.w("conferenceend", "conferenced  after if");
                                                try {
                                                    for (Object obj : activity.membersList) {
                                                        if (obj instanceof UserGroup) {
                                                            ((UserGroup) obj).setUserStatus("Desconectado");
                                                            ((UserGroup) obj).save();
                                                        }
                                                    }
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.talkingUsers.clear();
                                                            activity.talkingAdapter.notifyDataSetChanged();
                                                            activity.userAdapter.notifyDataSetChanged();
                                                            activity.groupAvatar.setVisibility(View.VISIBLE);
                                                            Log.w("conferenceend", "hide button");
                                                            activity.setCallState(false);
                                                        }
                                                    });
                                                    return;
                                                } catch (Exception e) {
                                                    Log.w("conferenceend", e.getMessage());
                                                    return;
                                                }
                                            // Other values change nothing.
                                            default:
                                                return;
                                        }
                                    }
                                });
                                return;
                            }
                            return;
                    }
                }
                return;
            }
            // Messages carrying a group id act only when it matches this screen's group id,
            // compared as trimmed strings; all others are dropped.
            if (action.idgroup.trim().equals(this.activity.currentUserGroup.idgroup.idgroup.toString().trim())) {
                // The whole branch runs on the UI thread, including its database lookups and
                // saves.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        User userById;
                        Group group;
                        UserGroup userGroup;
                        switch (action.value) {
                            case "HablandoStart":
                                // action.iduser and action.idgroup must be numeric strings;
                                // Long.parseLong throws NumberFormatException otherwise.
                                userById = AccessData.getUserById(Long.parseLong(action.iduser));
                                // appBarExpanded decides which of the two talking lists is shown.
                                if (activity.appBarExpanded) {
                                    activity.talkingRecyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    activity.talkingRecyclerView2.setVisibility(View.VISIBLE);
                                }
                                // Here the group comes from the message's id rather than from
                                // currentGroup.
                                group = AccessData.getGroupById(Long.parseLong(action.idgroup));
                                // An unknown group, user or membership leaves the talking list
                                // unchanged, yet the avatar is still hidden below.
                                if (group != null && userById != null) {
                                    // Removing before adding keeps a user from showing twice when
                                    // HablandoStart repeats.
                                    userGroup = AccessData.getUserGroupByGroupAndUser(group.getId(), userById.getId());
                                    activity.talkingUsers.remove(userGroup);
                                    activity.talkingAdapter.notifyDataSetChanged();
                                    if (userGroup != null)
                                        activity.talkingUsers.add(userGroup);
                                }
                                activity.groupAvatar.setVisibility(View.GONE);
                                activity.talkingAdapter.notifyDataSetChanged();
                                return;
                            // Only a known group and user take someone off the talking list. The
                            // avatar check below runs either way.
                            case "HablandoStop":
                                userById = AccessData.getUserById(Long.parseLong(action.iduser));
                                group = AccessData.getGroupById(Long.parseLong(action.idgroup));
                                // An unknown group or user leaves the talking list unchanged.
                                if (group != null && userById != null) {
                                    userGroup = AccessData.getUserGroupByGroupAndUser(group.getId(), userById.getId());
                                    activity.talkingUsers.remove(userGroup);
                                }
                                if (activity.talkingUsers.size() == 0) {
                                    activity.groupAvatar.setVisibility(View.VISIBLE);
                                }
                                activity.talkingAdapter.notifyDataSetChanged();
                                return;
                            // Both start names only switch on the call controls.
                            case "ConferenceStart":
                            case "ConferenceBegin":
                                activity.setCallState(true);
                                activity.fab.setVisibility(View.INVISIBLE);
                                return;
                            // This runs already on the UI thread, so the runOnUiThread below runs
                            // its body at once. The order is: statuses saved, talking list
                            // cleared, recording flag reset, call state off, recording colours
                            // reset, then recreate.
                            case "ConferenceEnd":
                                Log.w("conferenceend", "conferenced  after if");
                                try {
                                    for (Object obj : activity.membersList) {
                                        if (obj instanceof UserGroup) {
                                            ((UserGroup) obj).setUserStatus("Desconectado");
                                            ((UserGroup) obj).save();
                                        }
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.talkingUsers.clear();
                                            // On ConferenceEnd the group's recording flag is reset
                                            // from recordingEnabled before the call state is
                                            // cleared.
                                            CreateGroupActivity.currentGroup.isEnableRecording = activity.recordingEnabled;
                                            activity.talkingAdapter.notifyDataSetChanged();
                                            activity.groupAvatar.setVisibility(View.VISIBLE);
                                            Log.w("conferenceend", "hide button");
                                            activity.setCallState(false);
                                            activity.updateRecordingColors(false);
                                        }
                                    });
                                    // recreate comes after the reset above, so the rebuilt screen
                                    // starts with every member saved as Desconectado.
                                    activity.recreate();
                                    return;
                                } catch (Exception e) {
                                    Log.w("conferenceend", e.getMessage());
                                    return;
                                }
                            case "EnsilencioOn":
                            case "EnsilencioOff":
                            case "Conectado":
                            case "Desconectado":
                                // Both ids must be numeric strings; a user or group missing
                                // locally leaves a null in the probe below.
                                userById = AccessData.getUserById(Long.parseLong(action.iduser));
                                group = AccessData.getGroupById(Long.parseLong(action.idgroup));
                                // The probe is matched against membersList through
                                // UserGroup.equals and is never saved itself.
                                userGroup = new UserGroup();
                                userGroup.iduser = userById;
                                userGroup.idgroup = group;
                                userGroup.setUserStatus(action.value);
                                if (activity.membersList.contains(userGroup)) {
                                    UserGroup userGroup2 = (UserGroup) activity.membersList.get(activity.membersList.indexOf(userGroup));
                                    userGroup2.setUserStatus(action.value);
                                    userGroup2.save();
                                    activity.userAdapter.notifyItemChanged(activity.membersList.indexOf(userGroup2));
                                }
                                // Any presence or mute change also takes this user off the talking
                                // list, again through equals on the probe.
                                activity.talkingUsers.remove(userGroup);
                                activity.talkingAdapter.notifyDataSetChanged();
                                if (activity.talkingUsers.size() == 0) {
                                    activity.groupAvatar.setVisibility(View.VISIBLE);
                                } else {
                                    activity.groupAvatar.setVisibility(View.GONE);
                                }
                                // updateCallButtons runs only for a mute change whose user matches
                                // the user held in the group's own iduser field.
                                if ((action.value.equals("EnsilencioOn") || action.value.equals("EnsilencioOff")) && userById != null && userById.iduser.equals(group.iduser.iduser)) {
                                    activity.updateCallButtons(true);
                                }
                                // "" + iduser turns the current user's id into a string to compare
                                // with action.iduser; only the current user's own Conectado or
                                // Desconectado changes the call state.
                                if (action.value.equals("Desconectado") && action.iduser.equals("" + activity.currentUser.iduser)) {
                                    // The current user's own Desconectado turns the call controls
                                    // off.
                                    activity.setCallState(false);
                                }
                                if (action.value.equals("Conectado") && action.iduser.equals("" + activity.currentUser.iduser)) {
                                    // The current user's own Conectado turns the call controls on.
                                    activity.setCallState(true);
                                    return;
                                }
                                return;
                            // Other values change nothing.
                            default:
                                return;
                        }
                    }
                });
            }
        } catch (Exception e) {
            // The exception is passed to the log call, so its stack trace is kept.
            Log.w("WebsocketTODOS", "message dropped", e);
        }
    }
}
