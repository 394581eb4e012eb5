/*
 * Shows one conference group on a single screen: building and saving a new group, renaming or
 * extending an existing one, and running its live call. The rows come from membersList, which
 * mixes a Group name row, a Boolean placeholder, UserGroup members and a trailing created-date
 * String. That list is shared with ListUserAdapter and read back by validation, saving and avatar
 * drawing. Server work goes through the two Retrofit clients from initRestClients. checkConference
 * and refreshConference find the group's active conference and open a WebSocket, over which the
 * call buttons send Gson-encoded Action commands; currentGroup is static and shared by every
 * instance.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.arch.lifecycle.Lifecycle;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.TooltipCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorbetix.conferencia.MainActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.ListTalkingAdapter;
import com.lorbetix.conferencia.adapter.ListUserAdapter;
import com.lorbetix.conferencia.broadcast.FunctionsCall;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.fragment.CallActivity;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.helper.Functions;
import com.lorbetix.conferencia.model.Action;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.Phone;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.tools.AvatarGroup.CircularImageView;
import com.lorbetix.conferencia.tools.DividerItemDecoration;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.RetrofitError.TokenAuthenticator;
import com.lorbetix.conferencia.tools.RoundView.RoundedLetterView;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Implements CallActivity, so onCreate can hand this activity to FunctionsCall as its callback.
 */
public class CreateGroupActivity extends AppCompatActivity implements CallActivity {

    private  Toolbar toolbar;
    User currentUser;
    /**
     * Static, so it is shared by every instance of this activity and by the static
     * startCallFromView. onCreate resets it to a blank Group and, for an existing group, replaces
     * it with the stored one; saveGroup swaps in the server's copy after a create.
     */
    static  Group currentGroup;
    private Gson gson;
    /**
     * The current user's membership row in the opened group, or null on the create path; several
     * methods test it to tell a new group from an existing one.
     */
    UserGroup currentUserGroup;
    private RecyclerView membersRecyclerView;
    ListUserAdapter userAdapter;
    ListTalkingAdapter talkingAdapter;
    /**
     * Rows shown by userAdapter, mixed by type: a Group holding the editable name (create and edit
     * modes only), a Boolean placeholder row, UserGroup members and, for existing groups, a String
     * with the creation date. Code that walks it filters with instanceof.
     */
    List<Object> membersList;
    /**
     * Members currently talking, shown by talkingAdapter in both talking lists; cleared whenever a
     * conference is found or the call state turns inactive.
     */
    List<UserGroup> talkingUsers;
    /**
     * Upper bound read from the UsersPerGroup setting; validateGroup compares the row count minus
     * 2 against it, and onAddUser stops adding once the row count exceeds it.
     */
    private int maxMembers;
    CircularImageView groupAvatar;
    private Menu optionsMenu;
    /**
     * Starts from the editable_group extra and then follows setEditMode; while true, no socket is
     * opened and the options menu is menu_groupnew.
     */
    private boolean editable;
    private LinearLayoutManager layoutManager;
    /**
     * Milliseconds the redial button stays disabled after a tap; onCreate replaces it with the
     * delayRedial setting and falls back to 4000 when that is not a number.
     */
    private int redialDelay = 4000;
    private Timer refreshTimer;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Copied from the current user's country; onAddUser takes the multi-region normalising path
     * only when it is true.
     */
    private boolean internationalCountry;
    /**
     * Client whose requests also carry the Accept header and use Retrofit's default converter; it
     * serves the conference lookups and is handed to FunctionsCall.
     */
    private IServiceClient conferenceClient ;
    private RestAdapter restAdapter;
    /**
     * Second talking list, shown in place of talkingRecyclerView while the app bar is collapsed
     * during a conference; both share talkingAdapter.
     */
    RecyclerView talkingRecyclerView2;
    private FunctionsCall functionsCall;
    RecyclerView talkingRecyclerView;
    private final int apiUrlResId = R.string.APIURL;
    public Context context;
    /**
     * Service and node of the matched conference, combined with the user's token into the socket
     * URL.
     */
    private String conferenceServiceId;
    private String conferenceNodeId;
    private String incorrectPhoneMessage;
    /**
     * Client using the Expose-only Gson, for group, member and SMS requests.
     */
    IServiceClient serviceClient;
    /**
     * Holds at most one socket at a time: each conference check closes the previous one before
     * connecting a new ConferenceSocketClient, and onStop closes it. The command methods call send
     * inside try blocks, because it throws when the socket is missing or not open.
     */
    WebSocketClient webSocketClient;
    private View editButton;
    /**
     * Conference number stored by refreshConference; toggleMute and sendSms fall back to it when
     * currentGroup.number is empty.
     */
    private String dialedNumber;
    private View fabLayout;
    boolean recordingEnabled;
    Date createdAt = new Date();
    /**
     * True on the create path; otherwise the opened group's owner flag. It gates adding members
     * and helps choose the options menu.
     */
    private boolean isOwner;
    boolean appBarExpanded;
    /**
     * Whether this group has an active conference. Set by the two conference checks and by
     * setCallState; read by the app bar listener, the menu and getMaxMembers.
     */
    boolean inConference = false;
    LinearLayout callActionLayout;
    private View mainContent;
    /**
     * Marker row, not a flag that changes. Autoboxed to Boolean, it is added to membersList and
     * removed with remove(Object), which drops only its first occurrence.
     */
    private boolean placeholderVisible = true;
    private boolean pendingFlag = true;
    /**
     * From the call_notification extra; while true, refreshConference does not reset inConference
     * to false when no conference matches.
     */
    private boolean fromCallNotification = false;
    FloatingActionButton fab;
    FabToolbar fabToolbar;

    /**
     * Returns the UserGroup items of objects in random order: all of them when count is 0,
     * otherwise the first count as a subList view of the shuffled list. Example: five UserGroup
     * rows among seven items and count 3 give three of the five, chosen at random. updateAvatars
     * passes 3 only when more than four exist.
     */
    private static List<UserGroup> pickRandomUserGroups(List<Object> objects, int count) {
        List<UserGroup> result = new ArrayList<>();
        // Add each UserGroup instance to the result list
        for (Object obj : objects) {
            if (obj instanceof UserGroup) {
                result.add((UserGroup) obj);
            }
        }

        // Shuffle the result list
        Collections.shuffle(result);

        // If count is 0, return the entire shuffled list
        if (count == 0) {
            return result;
        }

        // Otherwise, return the first `count` items from the shuffled list
        return result.subList(0, count);
    }

    /**
     * Renders a view that is not on screen into a bitmap. It measures the view with no
     * constraints, lays it out at 115% of the measured size and returns a bitmap made from its
     * drawing cache, or null when no cache is available. Example: a 40 by 40 measure gives a 46 by
     * 46 layout. updateAvatars enables the drawing cache before the first call.
     */
    private static Bitmap captureView(View v) {
        int p = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
        v.measure(p, p);

        int width = (int) Math.round(v.getMeasuredWidth() * 1.15);
        int height = (int) Math.round(v.getMeasuredHeight() * 1.15);

        // Assigns a size and position to the view and all of its descendants
        v.layout( 0, 0,width, height);

        // Get the view data
        v.buildDrawingCache();
        Bitmap viewBmp = v.getDrawingCache();
        if (viewBmp == null) {
            return null;
        }

        // Create the output bitmap
        Bitmap bmOverlay = Bitmap.createBitmap(viewBmp);
        v.setDrawingCacheEnabled(false);

        return bmOverlay;
    }

    /**
     * Updates the color of the record icon in menu depending on the current recording status
     */
    void updateRecordingColors(boolean showchangeMessage) {

        // The toast appears only when asked, as after a toggle. The menu title, the toolbar record
        // icon and the record button in the call bar all take their colour from
        // currentGroup.isEnableRecording: red while recording, otherwise a gray icon with a dark
        // blue button.
        if (showchangeMessage) {
            Toast toast = Toast.makeText(context, R.string.change_recording, Toast.LENGTH_SHORT);
            toast.show();
        }
        this.updateRecordMenuTitle();
        // Set the call record color
        AppCompatImageView rec_icon = (AppCompatImageView) findViewById(R.id.ic_rec);
        ImageView img = (ImageView) findViewById(R.id.recGroupIcon);
        TextView txt = (TextView) findViewById(R.id.recGroupText);
        // Set recording icon color according to recording status
        if (currentGroup.isEnableRecording) {
            rec_icon.setColorFilter(context.getResources().getColor(R.color.color_red));
            txt.setTextColor(context.getResources().getColor(R.color.color_red));
            img.setColorFilter(context.getResources().getColor(R.color.color_red));
        } else {
            rec_icon.setColorFilter(context.getResources().getColor(R.color.color_gray));
            txt.setTextColor(context.getResources().getColor(R.color.color_darkblue));
            img.setColorFilter(context.getResources().getColor(R.color.color_darkblue));
        }
    }

    /**
     * The offset i is 0 only when the app bar is fully expanded. Outside a conference the fab
     * follows that state; during one, the talking strip moves between talkingRecyclerView when
     * expanded and talkingRecyclerView2 when collapsed.
     */
    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public final void onOffsetChanged(AppBarLayout layout, int i) {
            if (i != 0) {
                appBarExpanded = false;
                if (!inConference) {
                    fab.hide();
                } else {
                    talkingRecyclerView.setVisibility(View.GONE);
                    talkingRecyclerView2.setVisibility(View.VISIBLE);
                }
            } else {
                appBarExpanded = true;
                if (!inConference) {
                    fab.show();
                } else {
                    talkingRecyclerView2.setVisibility(View.GONE);
                    talkingRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Saves the current {@link Group}
     */
    final void saveGroup() {

        // Once validateGroup passes, showing its own messages, one of three paths runs. With a
        // membership row the group exists and only its name can change. With a server id but no
        // membership row, only new members are sent. With neither, the group is created and its
        // members added afterwards. The name is read from row 0, which must be the Group row
        // present in create and edit modes.
        if (this.validateGroup(true)) {

            // Group is already created , just need update name
            if (this.currentUserGroup != null) {
                // Compares the stored name with the one typed into the Group row.
                if (!this.currentGroup.name.equals(((Group) this.userAdapter.getItems().get(0)).name)) {
                    this.currentGroup.name = ((Group) this.userAdapter.getItems().get(0)).name;
                    this.serviceClient.updateGroup(
                            this.currentGroup.idgroup,
                            this.currentGroup,
                            new retrofit.Callback()
                            {

                                @Override
                                public void success(Object o, Response response) {

                                    // After the update is stored locally, the screen is replaced
                                    // by a fresh one for the same group, so onCreate reloads it
                                    // from storage outside edit mode.
                                    currentGroup.save();
                                    Intent intent = new Intent(context, CreateGroupActivity.class);
                                    intent.putExtra("id_group", currentGroup.idgroup);
                                    intent.putExtra("activeConference", false);
                                    CreateGroupActivity.this.finish();
                                    startActivity(intent);

                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {

                                }
                            }
                    );
                } else {
                    // Unchanged name: no request is made; the screen only leaves edit mode.
                    this.setEditMode(false);
                }
                return;
            }

            // Any exception raised while preparing or sending is shown as a toast with its
            // message.
            try {
                // Group already exists in server, just need to add the new members
                if (this.currentGroup.idgroup != null) {
                    this.addMembersToGroup(this.currentGroup, false);
                }
                // Group needs to be created in server
                else {
                    findViewById(R.id.editText1);

                    // Set the name
                    this.currentGroup.name = ((Group) this.userAdapter.getItems().get( 0 )).name;
                    // The creator is the current user, and the group type is looked up by the name
                    // Voice.
                    this.currentGroup.iduser = this.currentUser;

                    AccessData.getLanguageByCode(Locale.getDefault().getLanguage());
                    this.currentGroup.idlanguage = new Language();
                    this.currentGroup.idlanguage.idlanguage = 2;
                    this.currentGroup.idgroupType = AccessData.getGroupTypeByName("Voice");

                    // The server's Group becomes currentGroup after its language and type
                    // references are replaced by the locally stored ones and it is marked as owned
                    // and saved. The members follow in a second request with reopen true, so the
                    // screen reopens on the new group only after they are added.
                    this.serviceClient.createGroup( this.currentGroup, new retrofit.Callback<Group>()
                    {
                        @Override
                        public void success(Group group, Response response) {

                            group.iduser = currentUser;
                            group.owner = true;
                            group.idlanguage = AccessData.getLanguageById(group.idlanguage.idlanguage);
                            group.idgroupType = AccessData.getGroupTypeById(group.idgroupType.idgroupType);
                            group.save();

                            currentGroup = group;
                            // Subscribe to topic
                            FirebaseMessaging.getInstance().subscribeToTopic(group.idgroup.toString());

                            // Add the other members
                            addMembersToGroup(group, true);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {

                            // A failed create only hides the keyboard; the group stays unsaved and
                            // the screen stays open.
                            InputMethodManager inputManager = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(mainContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    });
                }
            }catch(Exception e)
            {
                Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            // validateGroup has already shown which rule failed.
            FunctionHelper.notifyError( this );
        }

    }

    /**
     * Validate current fields of the {@link Group}
     * @param displayError boolean param that indicate if the errors will be displayed
     * @return true if the group is valid
     */
    private boolean validateGroup( boolean displayError ) {

        // Counts rows, not members; in create mode row 0 is the Group and row 1 the placeholder.
        // Example: Group, placeholder and one member make 3 rows, which is too few. With
        // maxMembers 5, ten rows give 8 members, which is too many. Every check runs, so with
        // displayError several messages can appear. The name must be non-null and at most 45
        // characters, and it is checked only when row 0 is a Group.
        Boolean validGroup = true;

        // Less than 2 members except current user(+2)
        // Group need at least 2 members to be valid
        if (this.userAdapter.getItems().size() <= 3) {
            if (displayError) {
                Toast.makeText(context, getResources().getString(R.string.requiered_member), Toast.LENGTH_LONG).show();
            }
            validGroup = false;
        }
        // More than 2 members, but more than the max members (+2)
        else if (this.userAdapter.getItems().size() - 2 > this.maxMembers) {
            if (displayError) {
                Toast.makeText(context, getResources().getString(R.string.membermax), Toast.LENGTH_LONG).show();
            }
            validGroup = false;
        }
        // Validate the name
        if (this.userAdapter.getItems().size() > 0) {
            Object firstItem = this.userAdapter.getItems().get( 0 );
            if(firstItem instanceof Group) {
                Group group = (Group)firstItem;
                if (group.name == null) {
                    if (displayError) {
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.groupneed), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    validGroup = false;
                } else if (group.name.length() > 45) {
                    if (displayError) {
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.grouplenght), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    validGroup = false;
                }

            }
        }

        return validGroup;
    }

    /**
     * Add the new members to the current group
     * @param group group that will be used to add the members
     */
    public final void addMembersToGroup( final Group group, final boolean reopen)
    {
        // Sends every UserGroup row without a server id in one request and replaces those rows
        // with the returned records. Every UserGroup row, saved or not, is first pointed at group.
        // When nothing is pending the screen closes instead, which is how saveGroup ends for an
        // existing group with no new members.
        final List<UserGroup> listType = new LinkedList<>();
        List<Object> temp = this.userAdapter.getItems();

        for (Object item : temp) {
            if (item instanceof UserGroup) {  // Check if the object is an instance of UserGroup
                UserGroup userGroup = (UserGroup) item;
                userGroup.idgroup = group;
                // A null id marks a member added on this screen and not yet stored on the server.
                if(userGroup.getIduserGroup() == null)
                    listType.add(userGroup);
            }
        }

        if  (listType.size() > 0 ) {
            // Add the members to the group
            for (UserGroup us: listType) {
                // The pending members leave membersList now. On success the records returned by
                // the server are added back; on failure the pending members are.
                membersList.remove(us);
            }
            this.serviceClient.addMembers( listType, new retrofit.Callback<List<UserGroup>>()
            {
                @Override
                public void success(List<UserGroup> list, Response response)
                {
                    // i indexes listType and advances only on records of other users, so returned
                    // records pair with pending members by order and the current user's record is
                    // skipped. Example: returned [other A, current user, other B] take picture and
                    // number from listType[0] and listType[1].
                    int i = 0;
                    for (UserGroup us : list)
                    {
                        // A returned user unknown locally is saved as received; a known one is
                        // updated and reused, so the member row points at the stored User.
                        User u = AccessData.findUser(us.iduser);
                        if (u == null)
                        {
                            // current user check
                            if (!us.iduser.iduser.equals(currentUser.iduser))
                            {
                                us.iduser.picture = listType.get(i).iduser.picture;
                                us.iduser.phoneNumber = listType.get(i).iduser.phoneNumber;
                                i++;
                            }
                            us.iduser.save();
                        }
                        else
                        {
                            if (!us.iduser.iduser.equals(currentUser.iduser))
                            {
                                u.picture = listType.get(i).iduser.picture;
                                u.phoneNumber = listType.get(i).iduser.phoneNumber;
                                i++;
                            }
                            u.save();
                            us.iduser = u;
                        }

                        // edited makes updateAvatars take initials from userName rather than from
                        // the contact name.
                        us.iduser.edited = true;
                        us.setIsPaused(false);
                        us.idgroup = group;
                        us.save();
                        // Add the saved member to the list if it is not there yet
                        if (!membersList.contains(us)) {
                            membersList.add(us);
                            userAdapter.notifyItemRangeChanged(2, userAdapter
                                    .getItems().size());
                            updateAvatars();
                        }
                    }

                    // After a create, the same intent is started again with the new group's id,
                    // in place of this screen.
                    if(reopen) {
                        Intent intent = getIntent();
                        // Open the created group
                        intent.putExtra("id_group", group.idgroup);
                        intent.putExtra("activeConference", false);
                        finish();
                        startActivity(intent);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // The pending members return at the end of the list, not at their old
                    // positions, and still have no ids, so a later save sends them again.
                    membersList.addAll(listType);
                    userAdapter.notifyDataSetChanged();
                }
            });
        } else
        {
            // No new members to add, close the screen
            finish();
        }
    }

    /**
     * Updates the text of the record item in menu
     */
    private void updateRecordMenuTitle() {
        // The title shows the action a tap would take: norecord_call while recording, record_call
        // otherwise. Before onCreateOptionsMenu there is no menu yet; it sets the title itself.
        MenuItem rec = this.optionsMenu == null ? null : this.optionsMenu.findItem( R.id.action_rec);
        if(rec != null) {
            if (currentGroup.isEnableRecording) {
                SpannableString spanString = new SpannableString(getString(R.string.norecord_call));
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_darkblue)), 0, spanString.length(), 0);
                rec.setTitle(spanString);
            } else {
                SpannableString spanString = new SpannableString(getString(R.string.record_call));
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_darkblue)), 0, spanString.length(), 0);
                rec.setTitle(spanString);
            }
        }
    }

    /**
     * Initialize the rest clients
     */
    private void initRestClients() throws NoSuchAlgorithmException, KeyManagementException
    {
        // Builds both Retrofit clients on one OkHttpClient that uses TokenAuthenticator and
        // TLSSocketFactory. Both point at the API URL from HandlerService and use
        // RetrofitHandlerError as their error handler. The interceptors read currentUser.token at
        // each request, not when the client is built. onCreate calls this twice, and each call
        // replaces both clients.
        new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        TokenAuthenticator authenticator = new TokenAuthenticator(context);
        OkHttpClient client = new OkHttpClient();
        client.setAuthenticator(authenticator);
        client.setSslSocketFactory(new TLSSocketFactory());
        // Create the retrofit call to force to authenticate
        restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setEndpoint(new HandlerService(context).getApiUrl())
                .setErrorHandler(new RetrofitHandlerError(this, findViewById(android.R.id.content)))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestInterceptor.RequestFacade request) {
                        // Only conferenceClient sends this versioned JSON Accept header.
                        request.addHeader( "Accept", "application/json;versions=1" );
                        request.addHeader( "Authorization", currentUser.token );
                    }
                })
                .build();
        // conferenceClient keeps Retrofit's default Gson converter, which maps every field;
        // serviceClient below uses this.gson, which maps only fields marked with Expose.
        conferenceClient =restAdapter.create(IServiceClient.class);
        // Generate the services
        serviceClient = new RestAdapter.Builder()
                .setEndpoint(new HandlerService(context).getApiUrl())
                .setClient(new OkClient(client))
                .setErrorHandler(new RetrofitHandlerError(this, findViewById(android.R.id.content)))
                .setConverter(new GsonConverter(this.gson))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestInterceptor.RequestFacade request) {
                        request.addHeader("Authorization", currentUser.token);
                    }
                })
                .build().create(IServiceClient.class);
    }

    /**
     * Asks the server for the current user's active conferences and looks for one belonging to
     * this group. A match stores its number, service and node and marks the group as in
     * conference; then, unless editing, a new socket is opened. No match resets the call UI
     * through setCallState(false). It reads currentUserGroup, and onResume calls it only when that
     * is set.
     */
    public final void checkConference(){
        this.conferenceClient.getConferencesGroup(currentUser.iduser,new retrofit.Callback<List<Phone>>(){
            @Override
            public void success(List<Phone> lists, final Response response2) {

                Log.w("LOADDIRECT","resultado conferencia");
                // Reset first, so a list without this group leaves the call inactive.
                inConference = false;
                for(Phone phone :lists) {
                    // Check if this group has an active conference
                    if (phone.idgroup.equals(currentUserGroup.idgroup.idgroup)) {
                        Log.w("sendmuteStatusconferen", phone.number);
                        // The number stored here is what the call-bar commands send as their
                        // conference number.
                        currentGroup.number = phone.number;
                        conferenceServiceId = phone.idService;
                        conferenceNodeId = phone.idNode;
                        inConference = true;
                        break;
                    }
                }

                if (inConference) {
                    Log.i("Connect Websocket", currentUser.phoneNumber);
                    // Talking entries from an earlier call are dropped before the new socket
                    // connects.
                    talkingUsers.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            talkingAdapter.notifyDataSetChanged();
                        }
                    });

                    if (!editable) {
                        URI uri = null;
                        try {
                            HandlerService handlerService = new HandlerService(context);
                            // The socket URL is the URL for the service and node with the user's
                            // token appended.
                            uri = new URI(handlerService.getSocketUrl(conferenceServiceId, conferenceNodeId) + currentUser.token);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        if (uri != null) {
                            // The previous socket is closed so that only one stays open.
                            if (webSocketClient != null) {
                                webSocketClient.close();
                            }
                            Log.i("Websocket join", uri.getPath());
                            webSocketClient = new ConferenceSocketClient(CreateGroupActivity.this, uri, new Draft_6455());
                            try {
                                webSocketClient.setSocketFactory( new TLSSocketFactory() );
                                webSocketClient.connect();
                            }catch(Exception e)
                            {
                                // A failed connect shows the error as a snackbar with white text,
                                // while inConference stays true.
                                Snackbar snack = Snackbar.make(mainContent, e.getMessage(),Snackbar.LENGTH_LONG);
                                View view = snack.getView();
                                TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.WHITE);
                                snack.show();
                            }
                        }
                    }
                }else{
                    setCallState(false);
                }
                // Runs after every successful check.
                updateRecordingColors(false);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i("LOADDIRECT", "resultado errr conferencia");
            }
        });
    }
    /**
     * Like checkConference, but it also stores dialedNumber, rebuilds the member list from storage
     * and restarts the silence timer. reloadMembers runs before the socket opens and applies
     * setCallState(inConference), so the call UI follows this result whether or not a conference
     * was found.
     */
    public final void refreshConference(){
        this.conferenceClient.getConferencesGroup(currentUser.iduser,new retrofit.Callback<List<Phone>>(){
            @Override
            public void success(List<Phone> lists, final Response response2) {

                Log.i("LOADDIRECT","resultado conferencia");
                // When the screen was opened from a call notification, an inConference that is
                // already true survives a list without this group.
                if(!fromCallNotification)
                    inConference = false;
                for(Phone phone :lists) {
                    if(phone.idgroup.equals(currentUserGroup.idgroup.idgroup)) {
                        Log.w("sendmuteCheckconferen", phone.number);
                        currentGroup.number = phone.number;
                        dialedNumber = phone.number;
                        conferenceServiceId = phone.idService;
                        conferenceNodeId = phone.idNode;
                        inConference = true;
                        break;
                    }
                }
                reloadMembers();
                if(inConference) {
                    Log.i("Connect Websocket",currentUser.phoneNumber);
                    talkingUsers.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            talkingAdapter.notifyDataSetChanged();
                        }
                    });
                    if(!editable ) {
                        URI uri = null;
                        try {
                            HandlerService handlerService = new HandlerService( context );
                            uri = new URI( handlerService.getSocketUrl( conferenceServiceId , conferenceNodeId) + currentUser.token);
                        }catch( URISyntaxException e ) {
                            e.printStackTrace();
                        }

                        if (uri != null) {
                            if(webSocketClient != null) {
                                webSocketClient.close();
                            }
                            Log.i( "Websocket join", uri.getPath());
                            webSocketClient = new ConferenceSocketClient( CreateGroupActivity.this, uri, new Draft_6455());


                            try {
                                webSocketClient.setSocketFactory( new TLSSocketFactory() );
                                webSocketClient.connect();

                            }catch(Exception e)
                            {
                                Snackbar snack = Snackbar.make(mainContent, e.getMessage(),Snackbar.LENGTH_LONG);
                                View view = snack.getView();
                                TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.WHITE);
                                snack.show();
                            }
                        }
                    }
                }

                // Every 15 s, starting 15 s after this response, calls checkConference when the
                // socket has sent nothing for 15 s. onStop and setCallState(false) cancel the
                // timer. Each response here replaces the previous Timer; one that comes after
                // onStop starts none, since nothing would cancel it.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }
                refreshTimer = new Timer();
                refreshTimer.schedule(new SocketSilenceCheck(CreateGroupActivity.this), 15000, 15000);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i("LOADDIRECT", "resultado errr conferencia");
            }
        });
    }

    /**
     * Posts to the main thread, so callers off it can use it too.
     */
    private void showToast( final String message ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText( context, message, Toast.LENGTH_LONG ).show();
            }
        });

    }

    /**
     * Order matters here. The blank currentGroup and context are set before anything reads them,
     * the REST clients before FunctionsCall and the adapters, and the adapter before reloadMembers
     * fills the list. The extras id_group, editable_group and call_notification choose between the
     * create path (no id) and an existing group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each screen starts from a fresh blank Group, which is replaced further down when a
        // stored group is opened.
        currentGroup = new Group();
        setContentView(R.layout.fragment_detail_group);

        this.currentUser = AccessData.getCurrentUser();

        mainContent = findViewById(R.id.main_contentr);

        context = this;


        Intent i = getIntent();
        talkingRecyclerView = (RecyclerView)findViewById(R.id.talking_scrollview);

        talkingRecyclerView2 = (RecyclerView)findViewById(R.id.talking_scrollview1);

        editButton = findViewById(R.id.ic_edit);

        // 0 is the default when no id is passed, and it means a new group.
        long id_group = i.getLongExtra("id_group", 0);
        editable = i.getBooleanExtra("editable_group", false);
        if (i.hasExtra("call_notification")) {
            fromCallNotification = i.getBooleanExtra("call_notification", false);
        }

        AccessData.getDefaultLanguage();


        if(id_group != 0) {
            Group g = AccessData.getGroupById(id_group);
            // finish only schedules the close; the rest of onCreate still runs, with
            // currentUserGroup null as on the create path.
            if(g == null)
                finish();
            else {
                // null when the current user has no membership row in that group.
                this.currentUserGroup = AccessData.getUserGroupByGroupAndUser(g.getId(), currentUser.getId());
            }
        }
        fab = (FloatingActionButton) findViewById(R.id.fab);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_detail);
        setSupportActionBar(this.toolbar);
        // Show the App back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        appBarLayout = (AppBarLayout) findViewById( R.id.appbar );
        collapsingToolbar = (CollapsingToolbarLayout) findViewById( R.id.collapsing_toolbar );

        membersList = new LinkedList<>();
        talkingUsers = new LinkedList<>();
        this.gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        membersRecyclerView = (RecyclerView) findViewById( R.id.my_recycler_view );
        membersRecyclerView.setHasFixedSize( true );
        talkingRecyclerView.setHasFixedSize( true );
        talkingRecyclerView2.setHasFixedSize( true );
        // On a touch down, focus moves to the first ic_clear view inside the list and the keyboard
        // closes. Returning false lets the rows handle the touch as usual.
        membersRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Force the focus to something else, to avoid focus 'stuck' in EditText (non touchable) items
                    v.findViewById( R.id.ic_clear ).requestFocus();
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });
        this.fabToolbar = (FabToolbar) findViewById(R.id.fabtoolbar);
        fabLayout = findViewById(R.id.fablayout);
        callActionLayout = (LinearLayout) findViewById(R.id.callAction);

        // Opening the fab toolbar hides the collapsed talking list.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                fabToolbar.expandFab();
                talkingRecyclerView2.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.txtCreated);
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        // Failures are only printed; the second call further down builds the clients again.
        try {
            initRestClients();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Call bar buttons; each click passes its view to a handler that animates it.
        final View silence = findViewById(R.id.silenceGroup);
        final View callAgain = findViewById(R.id.callagain);
        final View sms = findViewById(R.id.sendSMS);
        final View rec = findViewById(R.id.recGroup);
        final View cancel = findViewById(R.id.callhangout);

        TooltipCompat.setTooltipText(silence, context.getResources().getText(R.string.silenceowner));
        silence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMute(silence);
            }
        });

        TooltipCompat.setTooltipText(callAgain, context.getResources().getText(R.string.callagain));
        callAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redial(callAgain);
            }
        });

        TooltipCompat.setTooltipText(sms, context.getResources().getText(R.string.tooltip_sms));
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendSms(sms);

            }
        });

        TooltipCompat.setTooltipText(rec, context.getResources().getText(R.string.record_call));
        rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecording(rec );
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangUp(cancel);
            }
        });
        // FunctionsCall receives this activity as the CallActivity callback and the conference
        // client as built at this point.
        functionsCall = new FunctionsCall(context, this.currentUser, this.conferenceClient, this);
        // For an existing group, its name becomes the title. On API 26 and above, the app's
        // dynamic shortcuts are replaced by one for this group, keyed by its id, that reopens this
        // screen.
        if(this.currentUserGroup != null) {
            this.collapsingToolbar.setTitle( this.currentUserGroup.idgroup.name );
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent shortcutIntent = new Intent(getApplicationContext(), CreateGroupActivity.class);
                shortcutIntent.putExtra("id_group", this.currentUserGroup.idgroup.idgroup);
                shortcutIntent.putExtra("activeConference", false);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutIntent.setAction(Intent.ACTION_MAIN);

                List<ShortcutInfo> shortcuts = Arrays.asList(
                        new ShortcutInfo.Builder(this, this.currentUserGroup.idgroup.idgroup.toString())
                                .setShortLabel(this.currentUserGroup.idgroup.name)
                                .setLongLabel(this.currentUserGroup.idgroup.name)
                                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                .setIntent(shortcutIntent)
                                .build()
                );

                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
            // Names longer than 15 characters use the smaller expanded title style.
            if(this.currentUserGroup.idgroup.name.length() > 15)
                this.collapsingToolbar.setExpandedTitleTextAppearance(R.style.text_header_smaller);

        } else {
            // Create path: a generic title with the app bar collapsed.
            this.collapsingToolbar.setTitle( this.getString(R.string.title_create_group) );
            this.appBarLayout.setExpanded(false);
        }

        // UsersPerGroup must parse as a number here, while delayRedial below has a fallback.
        this.maxMembers = Integer.parseInt(AccessData.getGeneralSettingByParameter("UsersPerGroup").value);

        try {
            this.redialDelay = Integer.parseInt(AccessData.getGeneralSettingByParameter("delayRedial").value);
        } catch (NumberFormatException e) {
            this.redialDelay = 4000;
        }

        // At this point currentGroup is still the blank Group, so a group being created starts as
        // owned.
        currentGroup.owner = true;

        this.layoutManager = new LinearLayoutManager(this);
        this.membersRecyclerView.setLayoutManager(layoutManager);
        talkingRecyclerView.setLayoutManager( new LinearLayoutManager( this, LinearLayoutManager.HORIZONTAL, false) );
        talkingRecyclerView2.setLayoutManager( new LinearLayoutManager( this, LinearLayoutManager.HORIZONTAL, false) );
        this.membersRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        this.membersRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // New groups belong to their creator; opened groups take the stored owner flag.
        this.isOwner = this.currentUserGroup != null ? this.currentUserGroup.idgroup.owner : true;

        // Set the call record color
        AppCompatImageView rec_icon = (AppCompatImageView) findViewById(R.id.ic_rec);
        // Set recording icon color according to recording status
        if (currentGroup.isEnableRecording) {
            rec_icon.setColorFilter(context.getResources().getColor(R.color.color_red));
        } else {
            rec_icon.setColorFilter(context.getResources().getColor(R.color.color_gray));
        }

        // Initialization
        this.internationalCountry = this.currentUser.idcountry.isInternational;
        this.phoneNumberUtil = PhoneNumberUtil.getInstance();


        try {
            this.initRestClients();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        incorrectPhoneMessage = getResources().getString(R.string.incorrect_phone);

        // The adapter receives membersList, so changes to the list followed by a notify show on
        // screen.
        this.userAdapter = new ListUserAdapter(this.membersList, isOwner, this.currentUserGroup, this);
        this.talkingAdapter = new ListTalkingAdapter(this, this.talkingUsers);

        this.userAdapter.setOnItemClickListener(new ListUserAdapter.OnItemClickListener() {
            // Members already on the server are removed only after confirmation, and only while
            // enough would remain. A paused member needs an item count above getMaxMembers; any
            // member needs a count of unpaused items above it. Example: the creator outside a call
            // has a limit of 4, so 6 items with 1 paused give 5 unpaused and allow removal.
            // Unsaved members are dropped locally at once.
            @Override
            public final void onDeleteClick(View view, final int position) {

                animateTap(view);

                if(userAdapter.getUserGroup(position) != null)
                {

                    final UserGroup  us = userAdapter.getUserGroup(position);
                    if(us.getIduserGroup() != null)
                    {

                        if(( us.getIsPaused() && userAdapter.getItemCount() > getMaxMembers()  )||(userAdapter.getItemCount() - userAdapter.getPausedCount()) > getMaxMembers() ) {

                            // Confirm the removal of the member
                            AlertDialog.Builder builder = new AlertDialog.Builder( CreateGroupActivity.this );
                            builder.setMessage( R.string.title_delete );
                            builder.setTitle( R.string.title_group_text );
                            builder.setPositiveButton( R.string.accept, new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialogInterface, int i )
                                {
                                    // The server delete takes the group and user ids as strings.
                                    // Only on success is the row deleted locally and removed at
                                    // the tapped position; a failure leaves it in place.
                                    serviceClient.DeleteMember(currentUserGroup.idgroup.idgroup.toString() ,us.iduser.iduser.toString() ,new retrofit.Callback()
                                    {
                                        @Override
                                        public void success(Object o, Response response) {
                                            us.delete();
                                            userAdapter.removeItem(position);
                                            userAdapter.notifyDataSetChanged();
                                            updateAvatars();

                                        }

                                        @Override
                                        public void failure(RetrofitError retrofitError) {

                                        }
                                    });
                                }
                            } );

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {

                                public void onClick( DialogInterface dialogInterface, int i ) {}

                            });
                            builder.create().show();
                        }else{
                            FunctionHelper.notifyError( CreateGroupActivity.this );
                            showToast(getResources().getString(R.string.rulemembers));
                        }
                    }
                    else {
                        userAdapter.removeItem(position);
                        userAdapter.notifyDataSetChanged();
                        updateAvatars();
                    }
                }

            }

            // Only owners can add, and only while the row count is at most maxMembers. The number
            // is parsed with the user's country as the default region. It is rejected when it
            // starts with 01800 or 01900, or when libphonenumber types it as toll-free,
            // premium-rate or shared-cost. Otherwise it is stored in E.164 form before it becomes
            // a new UserGroup row.
            @Override
            public final void onAddUser( User user ) {

                if(isOwner)
                {
                    if(userAdapter.getItems().size() <= maxMembers) {
                        try {
                            Boolean flagValidNumber = true;
                            if( currentUser.idcountry != null ) {

                                String num = "";

                                if( user != null &&
                                        user.phoneNumber != null
                                        ) {
                                    num = user.phoneNumber;
                                }
                                Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(
                                        num,
                                        currentUser.idcountry.shortDescription );

                                // The type checks compare the name of the enum constant as a
                                // string.
                                if( user.phoneNumber.startsWith( "01800" ) ||
                                        user.phoneNumber.startsWith( "01900" )) {
                                    flagValidNumber = false;
                                    showToast( incorrectPhoneMessage );
                                    FunctionHelper.notifyError( getParent() );
                                } else if( phoneNumberUtil.getNumberType( numberProto )
                                        .toString()
                                        .equals( "TOLL_FREE" )) {
                                    flagValidNumber = false;
                                    showToast( incorrectPhoneMessage );
                                    FunctionHelper.notifyError( getParent() );
                                } else if( phoneNumberUtil.getNumberType( numberProto )
                                        .toString()
                                        .equals( "PREMIUM_RATE" )) {
                                    flagValidNumber = false;
                                    showToast( incorrectPhoneMessage );
                                    FunctionHelper.notifyError( getParent() );
                                } else if( phoneNumberUtil.getNumberType( numberProto )
                                        .toString()
                                        .equals( "SHARED_COST" )) {
                                    flagValidNumber = false;
                                    showToast( incorrectPhoneMessage );
                                    FunctionHelper.notifyError( getParent() );
                                } else {

                                    // For international countries: a number valid in CA, US, VI or
                                    // PR is normalised under the region of its own country code,
                                    // so country code 1 gives US. A 10-digit number is normalised
                                    // under the user's region, and a number invalid there is
                                    // rejected. Any other number is normalised under the user's
                                    // region. Every accepted case ends formatted as E.164.
                                    String shortCode;
                                    // Its international country
                                    if( internationalCountry ) {
                                        if( phoneNumberUtil.isValidNumberForRegion( numberProto, "CA" ) == true ||
                                                phoneNumberUtil.isValidNumberForRegion( numberProto, "US" ) == true ||
                                                phoneNumberUtil.isValidNumberForRegion(
                                                        numberProto, "VI" ) == true ||
                                                phoneNumberUtil.isValidNumberForRegion(
                                                        numberProto, "PR" ) == true ) {
                                            int codePhone = numberProto.getCountryCode();
                                            // A country code of 0 means none was set, so the
                                            // user's own region is used.
                                            if( codePhone != 0 ) {
                                                shortCode = phoneNumberUtil.getRegionCodeForCountryCode(
                                                        codePhone );
                                            } else {
                                                shortCode = currentUser.idcountry.shortDescription;
                                            }
                                            numberProto = phoneNumberUtil.parse(
                                                    FunctionHelper.normalizeNumber( user.phoneNumber,
                                                            shortCode ),
                                                    shortCode );
                                            user.phoneNumber = phoneNumberUtil.format(
                                                    numberProto,
                                                    PhoneNumberUtil.PhoneNumberFormat.E164 );
                                        } else if( user.phoneNumber.length() == 10 ) {
                                            numberProto = phoneNumberUtil.parse(
                                                    FunctionHelper.normalizeNumber( user.phoneNumber,
                                                            currentUser.idcountry.shortDescription ),
                                                    currentUser.idcountry.shortDescription );
                                            user.phoneNumber = phoneNumberUtil.format(
                                                    numberProto,
                                                    PhoneNumberUtil.PhoneNumberFormat.E164 );
                                        } else if( !phoneNumberUtil.isValidNumberForRegion( numberProto,
                                                currentUser.idcountry.shortDescription ) ) {
                                            flagValidNumber = false;
                                            showToast( incorrectPhoneMessage );
                                            FunctionHelper.notifyError( getParent() );
                                        } else {
                                            numberProto = phoneNumberUtil.parse(
                                                    FunctionHelper.normalizeNumber( user.phoneNumber,
                                                            currentUser.idcountry.shortDescription ),
                                                    currentUser.idcountry.shortDescription );
                                            user.phoneNumber = phoneNumberUtil.format(
                                                    numberProto,
                                                    PhoneNumberUtil.PhoneNumberFormat.E164 );
                                        }
                                    }
                                    // Not an international country
                                    else {
                                        // Other countries keep the number as first parsed,
                                        // formatted as E.164.
                                        user.phoneNumber = phoneNumberUtil.format(
                                                numberProto,
                                                PhoneNumberUtil.PhoneNumberFormat.E164 );
                                    }

                                }

                                if( flagValidNumber == true ) {

                                    user.idcountry = currentUser.idcountry;
                                    final UserGroup userGroup = new UserGroup();
                                    userGroup.iduser = user;
                                    userGroup.idgroup = currentGroup;
                                    // Skips rows already listed, as judged by UserGroup.equals,
                                    // and numbers contained in the current user's own number,
                                    // which keeps the user from adding themselves.
                                    if(!userAdapter.getItems().contains(userGroup) && !currentUser.phoneNumber.contains(user.phoneNumber))
                                    {

                                        membersList.add(userGroup);
                                        userAdapter.notifyItemRangeChanged(2, userAdapter
                                    .getItems().size());
                                        // For a group already on the server, the new member is
                                        // sent at once when the stored group has more than two
                                        // items or the list holds more than three rows. Otherwise
                                        // it waits for saveGroup.
                                        if( currentGroup.idgroup != null &&
                                                (currentGroup.items().size() > 2 || membersList.size() > 3)) {
                                            addMembersToGroup(currentGroup, false);
                                        }
                                    }

                                }

                            }
                        } catch( Exception numberParseException ) {
                            // Parse errors and any other failure above end in the same
                            // incorrect-number toast.
                            showToast( incorrectPhoneMessage );
                        } finally {
                            // The keyboard is hidden whatever the outcome.
                            View view = getCurrentFocus();
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }else{
                        Toast toast = Toast.makeText(context,getResources().getString(R.string.membermax), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }

            // Sends Mute over the socket for the member at that position, or Unmute when the
            // member's status is EnsilencioOn. position indexes membersList directly. Any failure,
            // including a missing socket, is ignored and nothing changes locally.
            @Override
            public final void onMuteClick(View view, int position) {
                animateTap(view);
                try{
                    UserGroup userGroup = (UserGroup) membersList.get(position);
                    Action action = new Action();
                    action.conferenceNumber = currentGroup.number;
                    action.userNumber = userGroup.iduser.phoneNumber;
                    action.type = "Command";
                    action.idgroup = currentUserGroup.idgroup.idgroup.toString();
                    action.iduser = userGroup.iduser.iduser.toString();

                    if(userGroup.getUserStatus().equals("EnsilencioOn")){
                        action.value = "Unmute";
                    }else{
                        action.value = "Mute";
                    }

                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();
                    String jsonAction =  gson.toJson(action);
                    webSocketClient.send(jsonAction);
                }catch(Exception e)
                {

                }

            }

            // Lets the adapter collapse the app bar.
            @Override
            public final void onCollapseHeader() {
                appBarLayout.setExpanded(false);

            }

            // Pausing needs more unpaused items than getMaxMembers, plus a confirmation; resuming
            // needs only the confirmation. The dialog texts are formatted with the member's
            // contact name, and PauseMemberListener acts on accept. A position with no UserGroup
            // shows the members rule instead.
            @Override
            public final void onPauseClick(final int position) {


                if(userAdapter.getUserGroup(position) != null)
                {
                    final UserGroup  us = userAdapter.getUserGroup(position);
                    boolean allowPause = true;
                    boolean isPaused = us.getIsPaused();

                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
                    if (!isPaused) {
                        // Example: for the creator during a call the limit is 3, so 5 items with 1
                        // paused give 4 unpaused, and one more pause is allowed.
                        if ((userAdapter.getItemCount() - userAdapter.getPausedCount()) > getMaxMembers()) {
                            builder.setMessage(MessageFormat.format(CreateGroupActivity.this.getResources().getString(R.string.title_silencegroup), us.contactName));
                            builder.setTitle(R.string.title_silence);
                        } else {
                            allowPause = false;
                            FunctionHelper.notifyError( CreateGroupActivity.this );
                            showToast(getResources().getString(R.string.rulemembers));
                        }
                    } else {
                        builder.setMessage(MessageFormat.format(CreateGroupActivity.this.getResources().getString(R.string.title_unsilencegroup), us.contactName));
                        builder.setTitle(R.string.title_undisturb);
                    }

                    if(allowPause) {
                        builder.setPositiveButton(R.string.accept,
                                new PauseMemberListener(CreateGroupActivity.this, us, position));
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                });

                        builder.create().show();
                    }
                }
                else{

                    FunctionHelper.notifyError( CreateGroupActivity.this );
                    showToast(getResources().getString(R.string.rulemembers));

                }

            }
        });

        // Both talking lists share one adapter, so one notify updates whichever list is visible.
        membersRecyclerView.setAdapter( userAdapter);
        talkingRecyclerView.setAdapter(  talkingAdapter);
        talkingRecyclerView2.setAdapter(  talkingAdapter);


        // callin passes 1 and callOut passes 2 as the link way to FunctionsCall.startCall.
        View buts = findViewById(R.id.callin);
        TooltipCompat.setTooltipText(buts, getResources().getText(R.string.callInexplain));
        buts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCallFromView(CreateGroupActivity.this, v, 1);
            }
        });
        buts = findViewById(R.id.callOut);

        TooltipCompat.setTooltipText(buts, getResources().getText(R.string.call_allexplain));
        buts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCallFromView(CreateGroupActivity.this, v, 2);
            }
        });


        if(this.currentUserGroup != null) {
            // From here on currentGroup is the stored group, not the blank one.
            currentGroup = this.currentUserGroup.idgroup;
            recordingEnabled =  currentGroup.isEnableRecording;
            // A failed load is tried once more; a second failure propagates out of onCreate.
            try {
                this.reloadMembers();
            } catch (Exception e) {
                this.reloadMembers();
            }

            // The fab shows only when the group has more than one item and the user's own
            // membership is not paused.
            if(this.currentUserGroup.idgroup.items().size() > 1  && !this.currentUserGroup.getIsPaused()){
                fab.setVisibility(View.VISIBLE);
            }

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEditMode(true);
                }
            });

            // Only the group's creator keeps the edit button.
            if(!currentUserGroup.iduser.iduser.equals(currentUserGroup.idgroup.iduser.iduser))
                editButton.setVisibility(View.GONE);



        } else {
            // Create path: the Group row carries the name being typed, followed by the owner's
            // placeholder row, and the call bar stays hidden.
            membersList.add(new Group());
            if (isOwner)
            {
                membersList.add( placeholderVisible);
                callActionLayout.setVisibility(View.GONE);

            } else {
                if(currentUserGroup != null) {
                    if(currentUserGroup.iduser.iduser.equals(currentUserGroup.idgroup.iduser.iduser))
                        membersList.add( placeholderVisible );
                    else
                    {

                        editButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        // A tap on the main content closes the fab toolbar.
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fabToolbar.contractFab();
            }
        });
        this.fabToolbar.setFab(fab);


    }

    /**
     * Rebuilds membersList from the members stored for currentGroup. The placeholder comes first
     * for an owner who created the group, then every stored member, then the created-date line.
     * That date is parsed as yyyy-MM-dd, shown as MMM dd, yyyy in the default locale and left out
     * when it does not parse. It reads currentUserGroup in the creator check, so an opened group
     * is required.
     */
    final void  reloadMembers( )
    {
        List<UserGroup> memberList = AccessData.getUserGroupsForGroup( currentGroup );
        membersList.clear();
        // The adapter is told about the empty list before it is refilled.
        this.userAdapter.notifyDataSetChanged();

        if (isOwner && currentUserGroup.iduser.iduser.equals(currentUserGroup.idgroup.iduser.iduser)) {
            membersList.add( placeholderVisible );
        }

        for (UserGroup i : memberList) {
            membersList.add(i);
        }

        // On the main thread, setCallState's posted work runs at once, so the placeholder is
        // settled before the date line is appended.
        setCallState( inConference );


        if(currentUserGroup != null) {

            try {
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
                Date d = dt.parse(currentUserGroup.idgroup.dateCreated);
                SimpleDateFormat dff = new SimpleDateFormat("MMM dd, yyyy");
                membersList.add(getString(R.string.created)+" "+dff.format(d));
            }catch (Exception e ) {

            }
        }

        this.userAdapter.notifyDataSetChanged();
        this.updateAvatars();
    }

    /**
     * Stops the silence timer and closes the socket when the screen is no longer visible; onResume
     * starts the conference check again. Errors are ignored, and super.onStop runs in finally, as
     * Android requires.
     */
    @Override
    public void onStop() {
        try {
            if(this.refreshTimer!= null){
                refreshTimer.cancel();
            }
            if(this.webSocketClient != null) {
                webSocketClient.close();
            }

        }catch(Exception e ) {
            // Ignore errors while releasing the timer and the socket
        } finally {
            super.onStop();
        }
    }

    /**
     * The adapter flag and inConference change at once; the views change on the main thread.
     * Active: unless the user's status is Desconectado, the placeholder goes, call-in and call-out
     * hide and the in-call bar shows, and the fab hides in every active case. Inactive: talking
     * users are cleared, the fab area returns, the timer stops and the call buttons show. The menu
     * is rebuilt because it depends on inConference.
     */
    public final void setCallState(final boolean activeCall) {
        final View callIn = findViewById(R.id.callin);
        final View callOut = findViewById(R.id.callOut);

        this.userAdapter.activeCall =activeCall;
        inConference = activeCall;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activeCall) {
                    // Any failure in the active branch still hides the fab.
                    try{
                        // While the user's status is Desconectado, the pre-call layout stays, but
                        // the fab still hides.
                        if(!currentUserGroup.getUserStatus().equals("Desconectado")) {
                            membersList.remove(placeholderVisible);
                            callOut.setVisibility(View.INVISIBLE);
                            callIn.setVisibility(View.INVISIBLE);
                            updateCallButtons(true);
                            fabLayout.setVisibility(View.GONE);
                            fabToolbar.contractFab();
                        }
                        fab.setVisibility(View.INVISIBLE);
                    }catch (Exception e) {
                        fab.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Removed first, so the re-add below never leaves two placeholders.
                    membersList.remove(placeholderVisible);
                    talkingUsers.clear();
                    fabLayout.setVisibility(View.VISIBLE);

                    // The placeholder is put back for the creator only, under the name row while editing.
                    if (currentUserGroup.iduser.iduser.equals(currentUserGroup.idgroup.iduser.iduser))
                        membersList.add(editable ? 1 : 0, placeholderVisible);
                    updateCallButtons(false);
                    callOut.setVisibility(View.VISIBLE);
                    callIn.setVisibility(View.VISIBLE);

                    if(fabToolbar.isFabExpanded()) {
                        fabToolbar.contractFab();
                    }

                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                }
                userAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            }
        });

    }

    /**
     * Shapes the call bar for callState. The record colours follow the group's flag, and the mute
     * button is always visible. In a call every member gets mute and the bar, and only the creator
     * also gets redial, SMS, record and hang-up; without redial, the bar's weight sum drops to 2.
     * The mute colour and text follow the user's own status. Outside a call the bar hides and the
     * creator gets the edit button back.
     */
    void updateCallButtons(boolean callState) {
        AppCompatImageView rec = (AppCompatImageView) findViewById(R.id.ic_rec);

        final View silence = findViewById(R.id.silenceGroup);
        final View callAgain = findViewById(R.id.callagain);
        final View sms = findViewById(R.id.sendSMS);
        final View rec1 = findViewById(R.id.recGroup);
        final View cancel = findViewById(R.id.callhangout);
        ImageView img = (ImageView) findViewById(R.id.silenceGroupIcon);
        TextView txt = (TextView) findViewById(R.id.silencetext);
        ImageView img1 = (ImageView) findViewById(R.id.recGroupIcon);
        TextView txt1 = (TextView) findViewById(R.id.recGroupText);

        if (currentGroup.isEnableRecording) {

            rec.setColorFilter(context.getResources().getColor(R.color.color_red));
            img1.setColorFilter(context.getResources().getColor(R.color.color_red));
            txt1.setTextColor(context.getResources().getColor(R.color.color_red));
        } else {

            rec.setColorFilter(context.getResources().getColor(R.color.color_gray));
            txt1.setTextColor(context.getResources().getColor(R.color.color_darkblue));

            img1.setColorFilter(context.getResources().getColor(R.color.color_darkblue));
        }

        silence.setVisibility(View.VISIBLE);

        if (callState) {
            callAgain.setVisibility(View.GONE);
            sms.setVisibility(View.GONE);
            rec1.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            callActionLayout.setVisibility(View.VISIBLE);
            if (currentUserGroup.iduser.iduser.equals(currentUserGroup.idgroup.iduser.iduser)) {
                callAgain.setVisibility(View.VISIBLE);
                sms.setVisibility(View.VISIBLE);
                rec1.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                txt1.setText(context.getResources().getString(R.string.record_call));
            }

            if(callAgain.getVisibility() == View.GONE) {
                callActionLayout.setWeightSum(2);
            }
            if (currentUserGroup.getUserStatus().equals("EnsilencioOn")) {
                img.setColorFilter(context.getResources().getColor(R.color.color_red));
                txt.setTextColor(context.getResources().getColor(R.color.color_red));
                txt.setText(context.getResources().getString(R.string.munSilence));
            } else {
                img.setColorFilter(context.getResources().getColor(R.color.color_darkblue));
                txt.setTextColor(context.getResources().getColor(R.color.color_darkblue));
                txt.setText(context.getResources().getString(R.string.mSilence));
            }

        } else {
            if (currentUserGroup.iduser.iduser.equals(currentUserGroup.idgroup.iduser.iduser)) {
                editButton.setVisibility(View.VISIBLE);
            }
            callActionLayout.setVisibility(View.GONE);
            callAgain.setVisibility(View.GONE);
            sms.setVisibility(View.GONE);
            rec1.setVisibility(View.GONE);
        }
    }
    @Override
    @SuppressLint("RestrictedApi")
    public void onResume() {
        super.onResume();


        if (this.currentUserGroup != null) {

            final Functions functions = new Functions( this.context );
            // The group's recording flag is taken from the server, then its members are fetched
            // and stored before refreshConference reloads them, so new members appear.
            this.serviceClient.getGroup(currentGroup.idgroup, new GroupRefreshCallback(this, functions));


            // The fab stays hidden while its toolbar is open.
            if(fabToolbar.isFabExpanded()){
                fab.setVisibility(View.INVISIBLE);
            }else{
                fab.setVisibility(View.VISIBLE);
            }
            // Runs on every resume to find a conference and reopen the socket that onStop closed.
            checkConference();
        }

    }


    /**
     * Entering edit mode puts a Group row holding the current name at the top of membersList, from
     * which saveGroup reads the name back, and disables the edit button. Leaving removes row 0,
     * which must still be that Group row, and restores the button. Either way the app bar
     * collapses and the menu is rebuilt, since onCreateOptionsMenu depends on editable.
     */
    private void setEditMode(boolean edit) {

        this.editable = edit;
        if (edit) {
            this.membersList.add(0, new Group());
            ((Group) this.membersList.get(0)).name = currentGroup.name;
            appBarLayout.setExpanded(false);
            this.userAdapter.notifyDataSetChanged();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            this.membersList.remove(0);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEditMode(true);
                }
            });
            appBarLayout.setExpanded(false);
        }

        this.getSupportActionBar().setTitle( currentGroup.name );

        this.userAdapter.notifyDataSetChanged();
        this.invalidateOptionsMenu();
    }

    /**
     * Pulses the view to 1.5 times its size and back on both axes, using the animator's default
     * duration.
     */
    private static void animateTap(View view) {

        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f,1f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f,1f);

        ObjectAnimator buttonAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleXHolder, scaleYHolder);
        buttonAnimator.start();
    }

    /**
     * Builds the group avatar from up to four tiles, drawn by rendering the hidden letter view
     * into bitmaps. With more than four members the first tile counts the rest and three random
     * members follow; otherwise all members appear in random order. Each member shows its picture
     * from its content URI, the default contact picture when that file is missing, or a letter
     * tile on a random colour. Runs only for existing groups, and with no tiles the avatar is
     * hidden.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateAvatars() {

        System.gc();

        if(this.currentUserGroup != null) {
            groupAvatar = (CircularImageView) findViewById(R.id.circularImageView1);
            RoundedLetterView textLetter = (RoundedLetterView) findViewById(R.id.letter_view);
            textLetter.setVisibility(View.VISIBLE);
            List<Object> list = userAdapter.getItems();
            List<UserGroup> tmp;

            // Calculate the number of UserGroup objects in the list
            int countUserGroups = 0;
            for (Object obj : list) {
                if (obj instanceof UserGroup) {
                    countUserGroups++;
                }
            }

            ArrayList<Bitmap> iterator = new ArrayList<>();

            // captureView needs the drawing cache enabled on the letter view.
            textLetter.setDrawingCacheEnabled(true);

            // Set the size of the given view, since the view is not yet displayed
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            textLetter.measure(spec, spec);

            // The title size is 60% of the measured width, so a 50-pixel view gets a 30-pixel
            // title.
            textLetter.setTitleSize((float) (textLetter.getMeasuredWidth() * 0.6));

            // With more than 4 members, show 3 of them plus a counter of the rest
            if (countUserGroups > 4) {
                // Example: seven members give a +4 tile followed by three members, four tiles in
                // all.
                textLetter.setTitleText("+"+Integer.toString(countUserGroups - 3));
                iterator.add(captureView(textLetter));
                tmp = pickRandomUserGroups(list, 3);


            }else{
                tmp = pickRandomUserGroups(list, 0);
            }

            for (Object obj : tmp) {
                if (obj instanceof UserGroup) {
                    UserGroup us = (UserGroup)obj;
                    if ((us.iduser != null)) {
                        String in;
                        // Members edited on this screen and known users take initials from the
                        // user name, others from the contact name; with no initials the tile shows
                        // the first character of the phone number.
                        if ((us.iduser.edited) || (us.iduser.isUser)) {
                            in = getInitials(us.iduser.userName);
                        } else {
                            in = getInitials(us.contactName);
                        }

                        if (in.equals("")) {
                            in = us.iduser.phoneNumber.substring(0, 1);
                        }

                        if (us.iduser.picture != null) {

                            String mContactImage;
                            mContactImage = us.iduser.picture;

                            Uri photoUri = Uri.parse(mContactImage);

                            Bitmap photo = null;
                            // try-with-resources closes the stream; a missing file gives the
                            // default contact picture.
                            try (InputStream stream = getContentResolver().openInputStream(photoUri)) {
                                photo = BitmapFactory.decodeStream(stream);
                            } catch (OutOfMemoryError e) {
                                System.gc();

                            } catch (FileNotFoundException e) {

                                // Map static image by default
                                photo = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.ic_contact_picture);
                            } catch (IOException e) {
                                // Only close() throws this, once the photo is read.
                            }

                            iterator.add(photo);
                        } else {
                            textLetter.setTitleText(in.toUpperCase());
                            // The letter view keeps this colour for later tiles, including the
                            // counter tile of the next call.
                            textLetter.setBackgroundColor( context.getResources().getColor(AccessData.pickRandomColor()));
                            iterator.add(captureView(textLetter));
                        }



                    }
                }
            }

            System.gc();

            if(iterator.size() > 0) {
                groupAvatar.setBitmaps(iterator);
            }else{
                groupAvatar.setVisibility( View.GONE );
            }

            textLetter.setVisibility(View.GONE);

        }

    }

    /**
     * Returns two letters when it can: the first letters of the first two words, or the first two
     * characters of a single word, upper-cased. Shorter names are returned whole, and null gives
     * A. Examples: blue sky gives BS, sky gives SK, x gives X, and an empty name gives an empty
     * string, for which updateAvatars uses the phone number.
     */
    private static String getInitials(String name) {
        String initials;

        if(name != null) {
            String[] words = name.trim().split(" +");
            if (words.length > 1)
                initials = words[0].substring(0, 1) + words[1].substring(0, 1);
            else {
                if (name.length() >= 2) {
                    initials = name.substring( 0, 2 );
                } else {
                    initials = name;
                }
            }

            initials = initials.toUpperCase();
        }
        else
        {
            initials = "A";
        }
        return initials;
    }

    /**
     * Any exception while dispatching a touch is caught, and the event is reported as unhandled
     * instead of crashing the screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean retval;
        try {
            retval = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            retval = false;
        }
        return retval;
    }
    /**
     * Picks the menu. Editing or a new group gets menu_groupnew. For an opened group, owners get
     * menu_call during a conference and menu_groupnoeditable otherwise, and non-owners get
     * menu_groupnoowner. The titles are then coloured: a lone item on an opened group is white, or
     * dark blue when the current user did not create the group, and several items are all dark
     * blue.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        if (!editable) {
            if (currentUserGroup != null) {
                if (currentUserGroup.idgroup.owner) {
                    if(!isOwner)
                        getMenuInflater().inflate(R.menu.menu_group, menu);
                    else
                    if(isOwner && this.inConference)
                        getMenuInflater().inflate(R.menu.menu_call, menu);
                    else
                        getMenuInflater().inflate(R.menu.menu_groupnoeditable, menu);
                } else {
                    getMenuInflater().inflate(R.menu.menu_groupnoowner, menu);
                }
               // optionsMenu is set only on this branch.
               this.optionsMenu = menu;
                this.updateRecordMenuTitle();


            } else {
                getMenuInflater().inflate(R.menu.menu_groupnew, menu);
            }
        }else{
            getMenuInflater().inflate(R.menu.menu_groupnew, menu);
        }
        if(toolbar.getMenu().size() == 1) {
            SpannableString s = new SpannableString(toolbar.getMenu().getItem(0).getTitle());

            if (currentUserGroup != null) {
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, s.length(), 0);
                if (!currentUserGroup.idgroup.iduser.iduser.equals(currentUser.iduser)) {
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_darkblue)), 0, s.length(), 0);
                }
            }
            toolbar.getMenu().getItem(0).setTitle(s);
        }else{
            for(int i = 0;i<toolbar.getMenu().size();i++) {
                SpannableString s = new SpannableString(toolbar.getMenu().getItem(i).getTitle());
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_darkblue)), 0, s.length(), 0);
                toolbar.getMenu().getItem(i).setTitle(s);
            }
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case (android.R.id.home):
                onBackPressed();
                return true;
            case (R.id.action_save):
                this.saveGroup();
                return true;
            // Owners and non-owners see different dialog texts; LeaveGroupListener acts on accept.
            case (R.id.action_leave):
                int textTitle = R.string.title_leavegroup;
                int message = R.string.title_deletegroup;
                if(!currentUserGroup.idgroup.owner) {
                    textTitle =  R.string.title_abandongroup;
                    message =  R.string.title_abandongroup_title;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage( textTitle );
                builder.setTitle( message );
                builder.setPositiveButton( R.string.accept, new LeaveGroupListener(this));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.create().show();
                return true;
            case (R.id.action_shortcut):
                // Create the shortcut
                Intent shortcutIntent = new Intent(getApplicationContext(), CreateGroupActivity.class);
                shortcutIntent.putExtra("id_group", this.currentGroup.idgroup);
                shortcutIntent.putExtra("activeConference", false);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shortcutIntent.setAction(Intent.ACTION_MAIN);

                // On API 26 and above the launcher is asked to pin a shortcut with the fixed id
                // second_shortcut; below that the legacy INSTALL_SHORTCUT broadcast is sent. The
                // toast shows right after the request, whatever the launcher decides.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(this, "second_shortcut")
                                    .setShortLabel(this.currentGroup.name)
                                    .setLongLabel(this.currentGroup.name)
                                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                    .setIntent(shortcutIntent)
                                    .build();
                    shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                }else {
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.currentGroup.name);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                                    R.mipmap.ic_launcher));
                    intent.putExtra("id_group", this.currentGroup.idgroup);
                    intent.putExtra("activeConference", false);
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    intent.putExtra("duplicate", false);
                    getApplicationContext().sendBroadcast(intent);


                }
                Toast toast = Toast.makeText(this.context, R.string.shortcutCreated, Toast.LENGTH_LONG);
                toast.show();
                return true;
            case (R.id.action_delete):

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

                builder1.setMessage( R.string.title_leavegroup );
                builder1.setTitle( R.string.title_deletegroup );
                builder1.setPositiveButton( R.string.accept, new DeleteGroupListener(this));
                builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                builder1.create().show();
            return true;
            case (R.id.action_rec):
                // The flag flips first. Turning recording on while currentUser.recording is false
                // is undone with a toast; any other change goes to the server through
                // RecordingUpdateCallback.
                currentGroup.isEnableRecording = !currentGroup.isEnableRecording;


                if(!currentUser.recording && currentGroup.isEnableRecording ){

                    currentGroup.isEnableRecording = !currentGroup.isEnableRecording;
                    Toast.makeText(context, R.string.getPlanRecording, Toast.LENGTH_LONG).show();
                }else{
                    serviceClient.updateGroup(currentGroup.idgroup, currentGroup, new RecordingUpdateCallback(this));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Limit used by the remove and pause rules: the group's creator gets 3 during a conference and
     * 4 outside one, and any other member gets 3. It needs currentUserGroup.
     */
    private int getMaxMembers() {
        if (this.currentUser.iduser.equals( this.currentUserGroup.idgroup.iduser.iduser ) ) {
            if (this.inConference)
                return 3;
            else
                return 4;

        } else {
            return 3;
        }
    }

    /**
     * Back first leaves edit mode. Otherwise a valid group not yet on the server (no idgroup)
     * prompts to save: yes runs saveGroup, no returns to MainActivity. Anything else returns to
     * MainActivity directly. When MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP
     * closes the activities above it, including this one.
     */
    @Override
    public void onBackPressed() {
        if (editable) {
            setEditMode(false);
        } else {
            if( this.validateGroup(false) && currentGroup.idgroup == null) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(R.string.detail_savegroup);
                builder1.setTitle(R.string.title_savegroup);
                builder1.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveGroup();
                            }
                        });

                builder1.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                });

                AlertDialog alertDialog1 = builder1.create();
                alertDialog1.show();
            } else {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    }
    /**
     * Asks the conference, over the socket, to call the current user again. The button is disabled
     * for redialDelay milliseconds and re-enabled even when the send fails. The redial toast
     * appears only when send returns without throwing.
     */
    public final void redial(final View view){
        view.setEnabled(false );
        animateTap(view);
        Action action = new Action();
        action.conferenceNumber = currentGroup.number;
        action.userNumber = currentUser.phoneNumber;
        action.type = "Command";
        action.idgroup = currentUserGroup.idgroup.idgroup.toString();
        action.value = "Call";
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();
        String jsonAction =  gson.toJson(action);
        try {
            webSocketClient.send(jsonAction);
            Toast toast = Toast.makeText(this.context, getResources().getString(R.string.redial), Toast.LENGTH_LONG);
            toast.show();
        }catch(Exception e)
        {

        }

        // new Handler() binds to the calling thread's looper, here the main thread that handled
        // the click.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                view.setEnabled( true );
            }
        }, redialDelay);
    }

    /**
     * Mutes or unmutes the current user, choosing by the user's own status: EnsilencioOn sends
     * Unmute, and anything else sends Mute. The conference number falls back to dialedNumber when
     * the group's number is null.
     */
    public final void toggleMute(View view) {
        try {
            animateTap(view);
            UserGroup userGroup = this.currentUserGroup;
            Action action = new Action();
            action.conferenceNumber = currentGroup.number != null ? currentGroup.number : dialedNumber;
            action.userNumber = currentUser.phoneNumber;
            action.type = "Command";
            action.idgroup = currentUserGroup.idgroup.idgroup.toString();
            action.iduser = currentUser.iduser.toString();
            // The local status flips before the command is sent, so the buttons update at once. When
            // the socket is missing or not open, it flips back and the user is asked to try again.
            String status = userGroup.getUserStatus();
            if(userGroup.getUserStatus().equals("EnsilencioOn")){
                action.value = "Unmute";
                userGroup.setUserStatus("EnsilencioOff");
            }else{
                action.value = "Mute";
                userGroup.setUserStatus("EnsilencioOn");
            }
            updateCallButtons(true);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();
            String jsonAction =  gson.toJson(action);
            Log.w("sendmute", jsonAction);
            try{
                webSocketClient.send(jsonAction);
            }catch (Exception x){
                userGroup.setUserStatus(status);
                updateCallButtons(true);
                Toast.makeText(context, getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
                return;
            }
            // The adapter learns the new own status only after the send succeeds.
            userAdapter.ownUserGroup = userGroup;
        }catch(Exception e)
        {

        }
    }

    /**
     * Only starts recording from the call bar. While already recording it just shows recording_on,
     * and without currentUser.recording it shows getPlanRecording. The local flag flips and the
     * colours update only after the command is sent; a failed send asks the user to try again and
     * changes nothing.
     */
    public final void toggleRecording(View view) {
        // First check if the user has recording enabled
        animateTap(view);
        if(currentUser.recording) {
            // Only show the message if it is already recording
            if(currentGroup.isEnableRecording){
                Toast toast = Toast.makeText(context, R.string.recording_on, Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Action action = new Action();
                action.conferenceNumber = currentGroup.number;
                action.userNumber = currentUser.phoneNumber;
                action.type = "Command";
                action.idgroup = currentUserGroup.idgroup.idgroup.toString();
                action.iduser = currentUser.iduser.toString();

                if (currentGroup.isEnableRecording) {
                    action.value = "StopRecording";
                } else {
                    action.value = "StartRecording";
                }
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();
                String jsonAction = gson.toJson(action);
                try {
                    webSocketClient.send(jsonAction);
                } catch (Exception x) {
                    Toast.makeText(context, getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
                    return;
                }
                currentGroup.isEnableRecording = !currentGroup.isEnableRecording;
                updateRecordingColors(true);
            }

        }else{
            Toast.makeText(context, R.string.getPlanRecording, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends Hangup for the current user over the socket, and a failed send asks the user to try
     * again. No local state changes here.
     */
    public final void hangUp(View view){
        animateTap(view);
        Log.w("hangup",  currentGroup.number != null ? currentGroup.number :"vacio"+dialedNumber);
        Action action = new Action();
        action.conferenceNumber = currentGroup.number;
        action.userNumber = currentUser.phoneNumber;
        action.type = "Command";
        action.idgroup = currentUserGroup.idgroup.idgroup.toString();
        action.iduser = currentUser.iduser.toString();
        action.value = "Hangup";
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();
        String jsonAction =  gson.toJson(action);
        try{
            webSocketClient.send(jsonAction);
        }catch (Exception x){
            Toast toast = Toast.makeText(context, getString(R.string.tryAgain),  Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    public final void sendSms (View view){

        animateTap(view);
        // Falls back to the number stored by refreshConference when the group's is empty (a
        // conference event reloads the group, whose stored number the list may have cleared).
        this.serviceClient.SendSms(!TextUtils.isEmpty(currentGroup.number) ? currentGroup.number : dialedNumber, new retrofit.Callback() {
            // Success shows the sent toast; a failure shows nothing here.
            @Override
            public void success(Object o, Response response) {
                Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }
/**
 * Static helper that the call buttons call with this activity. On an opened group it needs at
 * least three items in currentGroup before FunctionsCall.startCall receives the group id, link way
 * and view. On a new group the tap only hides the fab toolbar.
 */
private static void startCallFromView( CreateGroupActivity context, View paramView, int callLinkWay) {
        if (context.currentUserGroup != null) {
            if(currentGroup.items().size() < 3) {
                context.showToast(context.getResources().getString(R.string.rulemembers));
            }else {
                context.functionsCall.startCall(context.currentUserGroup.idgroup.idgroup.toString(), callLinkWay, paramView);
            }
        } else {
            context.fabToolbar.hide();
        }
}
}
