/*
 * Shows the current user's groups in a sectioned RecyclerView, built from the local store
 * (AccessData) and refreshed from a REST API through Retrofit. onActivityCreated builds two
 * services that share one OkHttp client and the user's token header, then sets up swipe refresh
 * and the adapter, and loads subscriptions and the list. onResume reloads the user and
 * subscriptions, then calls refreshFromServer. That method syncs the user's groups, marks groups
 * with active conferences, and rebuilds the list through refreshGroupList, which recomputes
 * displayedGroups, hiddenOwnedGroups and the section headers. The search box filters through
 * filterGroups, and new groups are capped by maxGroups, which onCreate reads from a setting.
 */
package com.lorbetix.conferencia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.ListGroupAdapter;
import com.lorbetix.conferencia.adapter.SimpleSectionedRecyclerViewAdapter;
import com.lorbetix.conferencia.broadcast.FunctionsCall;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.helper.Functions;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.Phone;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.model.UserSuscription;
import com.lorbetix.conferencia.sync.SyncUtils;
import com.lorbetix.conferencia.tools.DividerItemDecoration;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.RetrofitError.TokenAuthenticator;
import com.lorbetix.conferencia.tools.SwypeRefreshLayoutHack;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ListGroupFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Context context;
    SwypeRefreshLayoutHack refreshLayout;
    IServiceClient userService;
    IServiceClient conferenceService;
    ArrayList<Group> groupList;
    /**
     * Groups actually listed, those with more than one item. The search filter and the conference
     * update read it, and onActivityCreated replaces it with the list instance the adapter is
     * built on.
     */
    List<Group> displayedGroups = new ArrayList<>();

    /**
     * Current user. Both request interceptors read its token on every request, so reassigning it
     * in onResume changes the header sent.
     */
    User user;
    private SyncUtils syncUtils;
    ListGroupAdapter adapter;
    /**
     * Owned-group count from countOwnedGroups(true), set in refreshGroupList and compared with
     * maxGroups before a new group may be created.
     */
    private int groupCount;
    /**
     * Stays 0 when the GroupsPerUser setting is missing, and since groupCount is never negative,
     * creation is then always refused.
     */
    private int maxGroups;
    /**
     * Wraps adapter to add section headers. A new one is made on each refreshGroupList.
     */
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;
    @Override
    public final int getTitleRes() {
        return R.string.app_name;
    }

    RestAdapter restAdapter;
    private View drawerLayout;

    private final int apiUrlRes = R.string.APIURL;
    /**
     * Owned groups with at most one item, which are not listed. The member header position is
     * shifted back by this count.
     */
    private int hiddenOwnedGroups = 0;

    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);
        syncUtils = new SyncUtils(getActivity());
        syncUtils.initAccount(activity);
        syncUtils.triggerRefresh();
    }

 /**
  * True if any active subscription type's description contains "recording", ignoring case. An
  * empty list gives false.
  */
 static boolean hasRecordingSubscription(List<UserSuscription> userSuscriptions){

   for(UserSuscription us: userSuscriptions){

       // Each entry needs a non-null idsubscriptionType and description, and a null isActive
       // counts as inactive.
       if(us.idsubscriptionType.description.toLowerCase().contains("recording") && us.isActive != null && us.isActive) return true;
   }

     return false;
 }


    /**
     * Fetches the user's subscriptions asynchronously. A non-empty result is stored locally and
     * sets user.recording, an empty result opens PlanActivity, and a failure is only logged.
     */
    private void loadSubscriptions(){
        userService.getSubscriptionUser(user.iduser, new Callback<List<UserSuscription>>() {
                    @Override
                    public void success(List<UserSuscription> userSuscriptions, Response response) {

                        Log.w("suscripciones", "" + userSuscriptions.size());

                        if (userSuscriptions.size() > 0) {
                            for (UserSuscription us : userSuscriptions) {
                                // Each subscription's type is saved before the subscription that
                                // refers to it.
                                us.idsubscriptionType.save();
                                us.save();
                            }

                            if(hasRecordingSubscription(userSuscriptions)){
                                user.recording = true;
                            }else{
                                user.recording = false;
                            }
                            user.save();

                        } else {
                            // No subscriptions at all sends the user to the plan screen.
                            Intent intent = new Intent(getActivity(), PlanActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("suscripciones", error.toString());

                    }
                }
        );
    }


    @Override
    public void onResume() {
        super.onResume();

        // Any exception in this block is swallowed and skips loadSubscriptions, for example when
        // no view has focus, so view is null and getWindowToken throws.
        try {
            user = FunctionHelper.getCurrentUser();
            View view = this.getActivity().getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            loadSubscriptions();

        } catch (Exception e) {

        }
        // Runs even when the block above threw.
        refreshFromServer();

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.popup_item, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // A non-empty query goes through filterGroups, which filters only at two or more
                // characters. A one-character query gets every sorted group from the store,
                // including groups with one item that are otherwise hidden.
                if (s.length() > 0) {
                    List<Group> tempList = filterGroups(displayedGroups, s);
                    if (tempList.size() > 0) {
                        // Matches are shown under a single search-results header at position 0.
                        List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                                new ArrayList<>();
                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.search_results)));
                        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                        sectionedAdapter.setSections(sections.toArray(dummy));
                        adapter.updateGroups(tempList);
                        recyclerView.scrollToPosition(0);
                    } else {
                        // With no matches, a blank Group is listed so the no-results header has a
                        // row under it. The click handlers act only on groups with a non-null
                        // idgroup.
                        tempList.add(new Group());
                        List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                                new ArrayList<>();
                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.no_results)));
                        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                        sectionedAdapter.setSections(sections.toArray(dummy));
                        adapter.updateGroups(tempList);
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    // An emptied query restores the normal headers and the full displayed list.
                    updateSections(hiddenOwnedGroups);
                    adapter.updateGroups(displayedGroups);
                    recyclerView.scrollToPosition(0);
                }
                return true;
            }
        });

        menu.findItem(R.id.action_newgroup).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Creation is allowed only while the owned count is below maxGroups. Otherwise a
                // long snackbar with white text is shown over the drawer layout.
                if (groupCount < maxGroups) {
                    openGroupActivity(null);

                } else {
                    Snackbar popup = Snackbar
                            .make(drawerLayout, ListGroupFragment.this.getResources().getString(R.string.groupmax)
                                    , Snackbar.LENGTH_LONG);

                    View snackbarView = popup.getView();
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    popup.show();
                }
                return false;
            }
        });
    }


    /**
     * hiddenOwnedGroups is the number of hidden owned groups. The member header sits after the owned
     * groups that are actually shown. Example: 5 owned, 2 hidden, so the member header goes at
     * position 3. The "my groups" header at 0 appears only when at least one owned group is shown.
     */
    private void updateSections(int hiddenOwnedGroups) {
        List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                new ArrayList<>();
        if (AccessData.countOwnedGroups(true) > hiddenOwnedGroups) {
            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.mygroup)));
        }
        // The member header appears when there are owned groups and more sorted groups than owned
        // ones, or when countOwnedGroups(false) exceeds countOwnedGroups(true). Each count is a
        // fresh store call.
        if ((AccessData.getSortedGroups().size() > AccessData.countOwnedGroups(true)
                && AccessData.countOwnedGroups(true) > 0)
                || AccessData.countOwnedGroups(false) > AccessData.countOwnedGroups(true)) {
            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(AccessData.countOwnedGroups(true) - hiddenOwnedGroups, getString(R.string.membergroup)));
            // The adapter's selectedIndex gets the full owned count, not reduced by hidden groups.
            adapter.selectedIndex = AccessData.countOwnedGroups(true);
        }
        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        sectionedAdapter.setSections(sections.toArray(dummy));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens PlanActivity, and the item is still passed on to super.
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pull, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.w("TIMING ONCREATE", "CREANDO");
        user = FunctionHelper.getCurrentUser();
        // The user name is logged, so getCurrentUser must return a user here or onCreate throws.
        Log.w("TIMING ONCREATE", user.userName);
        // A missing setting only requests a sync and leaves maxGroups at 0. The parse needs
        // GroupsPerUser to hold an integer string.
        if (AccessData.getGeneralSettingByParameter("GroupsPerUser") == null) {

            syncUtils.triggerRefresh();
        } else {
       maxGroups= Integer.parseInt(AccessData.getGeneralSettingByParameter("GroupsPerUser").value);
        }

    }

    /**
     * Rebuilds the list from the local store. Only groups with more than one item are shown.
     * Hidden owned groups are counted in hiddenOwnedGroups, and hidden non-owned ones are dropped.
     */
    public final void refreshGroupList() {
        try {
            List<Group> groups = AccessData.getSortedGroups();
            displayedGroups.clear();
            // With no stored groups, hiddenOwnedGroups keeps its previous value and the empty view
            // is left as it was.
            if (groups.size() > 0) {
                hiddenOwnedGroups = 0;
                for (Group g : groups) {
                    if (g.items().size() > 1) displayedGroups.add(g);
                    else if (g.owner) hiddenOwnedGroups++;
                }
                // The empty placeholder lives in the activity layout and is hidden once any group
                // is stored.
                LinearLayout emptyView = (LinearLayout) getActivity().findViewById(R.id.text_empty);
                if (emptyView != null) emptyView.setVisibility(View.GONE);
            }
            adapter.clearGroups();
            adapter.setGroups(displayedGroups);
            groupCount = AccessData.countOwnedGroups(true);
            // A new sectioned adapter is built on each refresh. updateSections therefore runs
            // after this line so the headers land on the adapter that is then attached.
            sectionedAdapter = new
                    SimpleSectionedRecyclerViewAdapter(getActivity(), R.layout.section, R.id.section_text, adapter);
            updateSections(hiddenOwnedGroups);
            recyclerView.setAdapter(sectionedAdapter);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } catch (Exception e) {
            // Catches any failure, for example adapter or recyclerView not yet set, and logs it
            // with a fixed message when the exception has none.
            String message = e.getMessage() != null ? e.getMessage() : "Ignored card";
            Log.w("GroupList", message);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {

        super.onActivityCreated(bundle);

        // context is set here, and onResume, refreshFromServer and openGroupActivity depend on it.
        context = getActivity();

        Log.w("TIMING ONCREATE", "activity created");
        setHasOptionsMenu(true);
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        // //////Carga de grupos/////////
        groupList = new ArrayList<Group>();

        // This Gson only reads and writes fields marked @Expose, and it is used only by
        // userService.
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        TokenAuthenticator tokenAuthenticator = null;

        // If construction throws, tokenAuthenticator stays null and is still passed to the client.
        try {
            tokenAuthenticator = new TokenAuthenticator(context);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        // On failure the client keeps its default socket factory.
        try {
            okHttpClient.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The 15-second read timeout and the authenticator apply to both services, which share
        // this client.
        okHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        okHttpClient.setAuthenticator(tokenAuthenticator);

        restAdapter = new RestAdapter.Builder()

                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(new HandlerService(context).getApiUrl())

                .setErrorHandler(new RetrofitHandlerError(getActivity(), drawerLayout))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Both Accept values are sent. user.token is read at request time, not
                        // when the adapter is built.
                        request.addHeader("Accept", "application/json;versions=1");
                        request.addHeader("Accept", "text/plain");
                        request.addHeader("Authorization",
                                user.token);
                    }
                })
                .build();
        Log.w("TIMING ONCREATE", "restadaptter creado");

        userService = restAdapter.create(IServiceClient.class);

                /* endpoint for conferences */

        RestAdapter.Builder conferenceAdapterBuilder = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))

                .setEndpoint(new HandlerService(context).getApiUrl())

                .setErrorHandler(new RetrofitHandlerError(getActivity(), drawerLayout))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Accept", "application/json;versions=1");
                        request.addHeader("Authorization",
                                user.token);
                    }
                });
        conferenceService = conferenceAdapterBuilder.
                build().create(IServiceClient.class);

        refreshLayout = (SwypeRefreshLayoutHack) getActivity().findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(
                R.color.color_red,
                R.color.color_yellow,
                R.color.color_darkblue);

        // Pulling down reruns the server refresh.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromServer();
            }
        });


        // Starts calls through conferenceService when a row's action button is pressed.
        final FunctionsCall functionCall = new FunctionsCall(context, user, conferenceService,null);

        // Fresh list handed to the adapter below. refreshGroupList later clears and refills this
        // same instance.
        displayedGroups = new ArrayList<Group>();


        adapter = new ListGroupAdapter(displayedGroups, R.layout.cardgroup_inner_content, getActivity());
        adapter.setOnItemClickListener(new ListGroupAdapter.OnItemClickListener() {
            @Override
            public final void onGroupClick(Group g) {
                // Rows without an idgroup, such as the blank no-results row, do nothing when
                // tapped.
                if (g.idgroup != null) {
                    openGroupActivity(g);
                }
            }

            @Override
            public final void onActionClick(View button, Group group, int callLinkWay) {
                if (group.idgroup != null) {
                    functionCall.startCall(group.idgroup.toString(), callLinkWay, button);
                }
            }
        });
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.my_recycler_view);
        Log.w("TIMING ONCREATE", "empezando a cargar");
        // Same rule as refreshGroupList: only groups with more than one item. The divider is added
        // only when groups exist.
        List<Group> groups = AccessData.getSortedGroups();
        if (groups != null && groups.size() > 0) {

            for (Group g : groups) {
                if (g.items().size() > 1) displayedGroups.add(g);
            }

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // loadSubscriptions returns before its response arrives, and refreshGroupList then
        // rebuilds displayedGroups and the headers from the store.
        loadSubscriptions();
        refreshGroupList();


    }


    /**
     * The spinner is turned off when the group call fails or the conference call ends. It stays
     * on if syncUserGroups returns false.
     */
    private void refreshFromServer() {
        // The spinner is switched on first, and only the callbacks below switch it off.
        refreshLayout.setRefreshing(true);
        final Functions functions = new Functions(context);
        Log.e("direct estart", new Date().toString());
        userService.groupsUserAsync(user.iduser, new Callback<List<UserGroup>>() {
            @Override
            public void success(final List<UserGroup> groups, final Response response) {
                Log.e("direct success", new Date().toString());
                // Conferences are requested only after syncUserGroups reports success for the
                // fetched groups.
                if (functions.syncUserGroups(groups)) {
                    Log.e("direct finish", new Date().toString());
                    conferenceService.getConferencesGroup(user.iduser,
                            new Callback<List<Phone>>() {
                                @Override
                                public void success(List<Phone> phones, Response response) {
                                    boolean talking = false;
                                    for (Phone p : phones) {
                                        // Each phone marks its group in the store as in an active
                                        // conference with that number.
                                        Group g = AccessData.getGroupById(p.idgroup);
                                        g.number = p.number;
                                        g.activeConference = true;
                                        g.save();
                                        // indexOf relies on Group.equals. A group not in
                                        // displayedGroups gives -1, which is passed to removeGroup
                                        // and insertGroup unchanged.
                                        int position = displayedGroups.indexOf(g);
                                        adapter.removeGroup(position);
                                        // The user counts as talking when the conference's group
                                        // belongs to them. Example: two phones, one in a group
                                        // whose iduser is this user, give talking true.
                                        if (g.iduser.iduser.equals(user.iduser)) {
                                            talking = true;

                                        }
                                        adapter.insertGroup(position, g);
                                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());

                                    }
                                    user.talking = talking;
                                    // With no active conferences, the adapter clears its
                                    // conference markers.
                                    if (phones.size() == 0) adapter.clearActiveConferences();
                                    user.save();
                                    // Rebuilds the list from the store so the saved conference
                                    // data shows, then stops the spinner.
                                    refreshGroupList();
                                    refreshLayout.setRefreshing(false);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    refreshLayout.setRefreshing(false);
                                }
                            });

                }

            }

            @Override
            public void failure(RetrofitError error) {
                // A request failure only logs the message and stops the spinner.
                Log.e("LOADDIRECTerror", error.getMessage());
                refreshLayout.setRefreshing(false);


            }
        });
    }


    private void openGroupActivity(Group group) {
        Intent intent = new Intent(context, CreateGroupActivity.class);

        // A null group opens the screen with id 0 and activeConference false.
        intent.putExtra("id_group", group != null ? group.idgroup : 0);
        intent.putExtra("activeConference", group != null ? group.activeConference : false);

        context.startActivity(intent);
    }

    /**
     * Lowercases the query. Under two characters it returns every sorted group from the store, not
     * the given list. Otherwise it keeps, in order and once each, the groups with an idgroup whose
     * name, or any member's userName or contactName, contains the query. Example: "an" matches a
     * group "Plan" or a member "Ana".
     */
    static List<Group> filterGroups(List<Group> groups, String query) {
        query = query.toLowerCase();

        if (query.length() > 1) {
            final List<Group> filteredGroups = new ArrayList<Group>();
            for (Group group : groups) {
                // Skips rows without an id, such as the blank no-results row.
                if (group.idgroup == null) continue;
                final List<UserGroup> userGroups = AccessData.getUserGroupsForGroup(group);
                final String text = group.name.toLowerCase();
                // A name match adds the group without reading its members.
                if (text.contains(query)) {
                    filteredGroups.add(group);
                    continue;
                }
                for (UserGroup ug : userGroups) {
                    if (ug.iduser.userName.toLowerCase().contains(query) ||
                            ug.contactName.toLowerCase().contains(query)) {
                        filteredGroups.add(group);
                        // Stops at the first matching member so a group is added only once.
                        break;
                    }
                }
            }
            return filteredGroups;
        } else {
            return AccessData.getSortedGroups();
        }

    }


}
