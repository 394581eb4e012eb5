/*
 * Hosts the main screen: one fragment container whose content is switched by a bottom navigation
 * bar, an optional drawer list and Back, plus a progress bar that other code can toggle. On create
 * and on resume it reads notification extras and forwards the user to the group screen ("idGroup")
 * or the plan screen ("iDUserSubscription"). If no group types are stored locally, it downloads
 * group types, languages and general settings on a background thread and saves them. On a resume
 * whose intent has no extras it also watches sync status, and it may close itself once no user is
 * stored. When a user exists, it asks for contact permission with request code 0, which
 * onRequestPermissionsResult checks.
 */
package com.lorbetix.conferencia;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.fragment.BaseFragment;
import com.lorbetix.conferencia.fragment.BlankFragment;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.fragment.ListGroupFragment;
import com.lorbetix.conferencia.fragment.OptionFragment;
import com.lorbetix.conferencia.fragment.PlanActivity;
import com.lorbetix.conferencia.fragment.ReviewActivity;
import com.lorbetix.conferencia.model.GeneralSetting;
import com.lorbetix.conferencia.model.GroupType;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.sync.FeedContract;
import com.lorbetix.conferencia.sync.GenericAccountService;
import com.lorbetix.conferencia.sync.SyncUtils;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an untyped Object; loader 0
 * queries the sync provider's "entries" URI.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, ActivityCompat.OnRequestPermissionsResultCallback, ReviewActivity.OnFragmentInteractionListener {
    /**
     * A row's index in this array is the drawer position passed to createFragment, and only
     * position 0 maps to a fragment.
     */
    public static final String[] drawerItems = {"Grupo"};

    static {
        // Runs once, when the class loads, so AppCompat's vector-from-resources support is on
        // before any layout of this activity inflates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Public so other code can reach it; showProgress and hideProgress change it on the UI thread.
     */
    public SmoothProgressBar progressBar;
    private SharedPreferences preferences;
    private ListView drawerList;
    private static String positionKey = "BDL_SELFRG";
    /**
     * The drawer position last chosen; saved in onSaveInstanceState and read back in onCreate to
     * rebuild the fragment.
     */
    private int selectedPosition;
    private BaseFragment currentFragment;
    private Context context;
    /**
     * Handle returned by addStatusChangeListener in onResume; onPause removes it and sets it to
     * null, so a later pause skips the removal.
     */
    private Object statusListenerHandle;
    private User currentUser;
    private View rootView;
    private BottomNavigationView bottomNavigation;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate rebuild the same drawer fragment when the container comes back empty after
        // recreation.
        outState.putInt(positionKey, selectedPosition);
    }

    /**
     * Callable from background threads, because the change is posted through runOnUiThread.
     */
    public final void hideProgress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.progressiveStop();
            }
        });
    }

    private void loadSettingsFromServer() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    OkHttpClient client = new OkHttpClient();
                    client.setSslSocketFactory(new TLSSocketFactory());
                    // The error handler gets this activity and rootView; the base URL comes from
                    // R.string.APIURL.
                    IServiceClient clientAPI = new RestAdapter.Builder().setClient(new OkClient(client)).setConverter(new GsonConverter(gson)).setErrorHandler(new RetrofitHandlerError(MainActivity.this, rootView)).setEndpoint(getString(R.string.APIURL)).build().create(IServiceClient.class);
                    List<GroupType> groupTypes = clientAPI.GroupTypes();
                    List<Language> languages = clientAPI.Languages();
                    List<GeneralSetting> settings = clientAPI.parameters();
                    Log.w("settings", "" + settings.size());
                    // Once any group type is saved, onCreate's empty check stops further downloads
                    // on later launches.
                    for (GroupType type : groupTypes) {
                        type.save();
                    }
                    for (Language type : languages) {
                        type.save();
                    }
                    for (GeneralSetting type : settings) {
                        type.save();
                    }
                } catch (Exception e) {
                    // Retry until the settings are loaded
                    loadSettingsFromServer();
                }
            }
        };
        // Each call, including each retry from the catch block, starts a fresh thread.
        new Thread(task).start();
    }

    /**
     * Mirror of hideProgress: the bar is shown and animated on the UI thread, whatever thread
     * calls it.
     */
    public final void showProgress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.progressiveStart();
            }
        });
    }

    /**
     * Order: notification forwarding first, then action bar and views, the settings download,
     * loader 0, restoring or creating the first fragment, and last the bottom navigation listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout._activity_main);
        this.context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("idGroup")) {
                String group = extras.getString("idGroup");
                // The extra arrives as a string and is parsed into the long id that
                // CreateGroupActivity reads under "id_group".
                Long pk = Long.parseLong(group);
                Intent intent = new Intent(this, CreateGroupActivity.class);
                intent.putExtra("id_group", pk);
                intent.putExtra("activeConference", true);
                intent.putExtra("call_notification", true);
                startActivity(intent);
                // Taken, so onResume does not open the group again.
                getIntent().removeExtra("idGroup");
            } else {
                // Checked only when "idGroup" is absent, so a group extra wins if both are
                // present; only the presence of the subscription key matters, not its value.
                if (extras.containsKey("iDUserSubscription")) {
                    Intent intent = new Intent(this, PlanActivity.class);
                    intent.putExtra("activeConference", true);
                    intent.putExtra("call_notification", true);
                    startActivity(intent);

                }
            }
        }
        android.support.v7.app.ActionBar acb = getSupportActionBar();
        acb.setLogo(R.mipmap.ic_launcher);
        acb.setDisplayUseLogoEnabled(true);
        acb.setDisplayShowHomeEnabled(true);
        acb.setTitle(R.string.app_nameshort);
        // onResume reads the user again, so a change made while this screen was stopped is picked
        // up there.
        currentUser = AccessData.getCurrentUser();
        this.getSupportActionBar();
        rootView = findViewById(R.id.drawer_layout);
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int c = getFragmentManager().getBackStackEntryCount();
            }
        });
        // Private preferences file, shared under this name with any other code that opens it.
        preferences = getSharedPreferences("Hoopla_Preferences", Context.MODE_PRIVATE);
        progressBar = (SmoothProgressBar) findViewById(R.id.google_now);
        // Starts hidden and stopped; showProgress reveals it.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.progressiveStop();
        drawerList = (ListView) findViewById(R.id.drawer);
        // The drawer is optional in the layout; without R.id.drawer no drawer listener exists.
        if (drawerList != null) {
            drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, drawerItems));
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
        }
        // The download is triggered only by an empty group-type table, so stored group types alone
        // are enough to skip it, even if languages or settings are missing.
        if (AccessData.getAllGroupTypes().size() == 0)
            loadSettingsFromServer();
        getLoaderManager().initLoader(0, null, this);
        // After recreation, a fragment already restored into R.id.fragment_main is kept. Otherwise
        // it is rebuilt from the saved position: position 0 gives ListGroupFragment, and any other
        // position gives null, which showFragment ignores.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(positionKey);
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction();
            Fragment savedFragment = fm.findFragmentById(R.id.fragment_main);
            if (savedFragment == null) {
                currentFragment = createFragment(selectedPosition);
                showFragment(currentFragment, selectedPosition);
            }
        } else {
            // On a fresh start, BlankFragment is shown under tag "CASE_LISTGROUP" and pushed onto
            // the back stack.
            currentFragment = new BlankFragment();
            showFragment(currentFragment, 0);
        }

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

    }

    /**
     * Swaps the container when a different tab is picked. Home uses position 1 and settings
     * position 2, and both map to tag "CASE_Config". Returning true marks the tab selected; false
     * for any other id leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public final boolean onNavigationItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.navigation_home:
                    // During this callback the view still reports the previously selected tab, so
                    // tapping the current tab again does not rebuild its fragment.
                    if (bottomNavigation.getSelectedItemId() != R.id.navigation_home) {
                        replaceFragment(new ListGroupFragment(), 1);
                    }
                    return true;

                case R.id.navigation_settings: {
                    if (bottomNavigation.getSelectedItemId() != R.id.navigation_settings) {
                        replaceFragment(new OptionFragment(), 2);
                    }
                    return true;
                }

            }

            return false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statusListenerHandle != null) {
            ContentResolver.removeStatusChangeListener(statusListenerHandle);
            statusListenerHandle = null;
        }
    }

    // Create a handler that will implement the syncObserver interface
    private SyncStatusObserver syncObserver = new SyncStatusObserver() {

        @Override
        public void onStatusChanged(int which) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onResume also calls this directly with 0, so the account is created on each
                    // extras-free resume even without a sync event.
                    GenericAccountService.createAccount(SyncUtils.accountType);
                }
            });
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow pops one back stack entry if there is one, and the event
        // counts as handled either way.
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager manager = getFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.d("load", "Sadddrt");
        FeedContract contract = new FeedContract(context.getString(R.string.account_provider));
        String FEED_URL = contract.contentUri.buildUpon().appendPath("entries").build().toString();
        Uri feedItemUri = Uri.parse(FEED_URL);

        return new CursorLoader(
                MainActivity.this,  // Parent activity context
                feedItemUri,        // Table to query
                null,     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                null             // Default sort order
        );
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object data) {
        Log.d("load", "Finidddshed");
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {

    }

    /**
     * Position 0 yields ListGroupFragment; any other position yields null, and each caller checks
     * for null before showing.
     */
    private static BaseFragment createFragment(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ListGroupFragment();
                break;
        }
        return fragment;
    }

    /**
     * Set to true by showFragmentAsRoot; public so other code can read it.
     */
    public boolean forceRoot = false;

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().commit();
            bottomNavigation.setSelectedItemId(R.id.navigation_home);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With no focused view, getCurrentFocus returns null and the call throws; the catch drops
     * that, so callers carry on whether or not a keyboard was open.
     */
    private void hideKeyboard() {
        try {
            View view = this.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Adds a back stack entry under the position's tag, so Back returns to the previous fragment.
     * A null fragment does nothing, and a title is kept only when the fragment reports a positive
     * resource id.
     */
    public final void showFragment(BaseFragment fragment, int position) {
        if (fragment != null) {
            hideKeyboard();
            fragmentTag = tagForPosition(position);
            getFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).addToBackStack(fragmentTag).commit();
            if (fragment.getTitleRes() > 0)
                titleResId = fragment.getTitleRes();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the only code that onResume requests with. An empty result, as when the
        // request is interrupted, fails the length check and also shows the snackbar.
        if (requestCode == 0) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(rootView, R.string.contact_unavailable, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used for tab switches; unlike showFragment it adds no back stack entry, and it shows the
     * progress bar again when progressVisible is set.
     */
    private void replaceFragment(BaseFragment fragment, int position) {
        hideKeyboard();
        fragmentTag = tagForPosition(position);
        getFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commit();
        if (fragment.getTitleRes() > 0)
            titleResId = fragment.getTitleRes();
        if (progressVisible)
            showProgress();
    }

    /**
     * Takes the list-group tag and adds no back stack entry, so Back cannot return to an earlier
     * fragment through it; forceRoot records that this happened.
     */
    public final void showFragmentAsRoot(BaseFragment fragment, int position) {
        hideKeyboard();
        forceRoot = true;
        fragmentTag = tagForPosition(0);
        getFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commit();
        if (fragment.getTitleRes() > 0)
            titleResId = fragment.getTitleRes();
        if (progressVisible)
            showProgress();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this, and through setIntent it sees the new intent's extras, for
        // example an "idGroup" from a tapped notification.
        setIntent(intent);

        getIntent();
        Log.d("myApplication new ite", " is a key in the bundle");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            currentUser = AccessData.getCurrentUser();
            Log.d("myApplication resumen", " is a key in the bundle");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Log.d("myApplication main", key + " is a key in the bundle");
                }
                if (extras.containsKey("idGroup")) {
                    String group = extras.getString("idGroup");
                    Long pk = Long.parseLong(group);
                    Intent intent = new Intent(this, CreateGroupActivity.class);
                    intent.putExtra("id_group", pk);
                    intent.putExtra("activeConference", true);
                    intent.putExtra("call_notification", true);
                    startActivity(intent);
                    // Taken, so a return to this screen does not open the group again.
                    getIntent().removeExtra("idGroup");
                }
            } else {
                // The first resume after creation is skipped. On later ones a missing user closes
                // the screen, for example when the user signed out elsewhere and came back.
                if (!firstResume && AccessData.getCurrentUser() == null) {
                    finish();
                }
                firstResume = false;
                //Observer routine
                syncObserver.onStatusChanged(0);
                // Listens for pending and active sync changes, only on resumes without extras;
                // onPause removes the listener.
                statusListenerHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);
            }
            // If the user declined before, the rationale check is true, and an indefinite snackbar
            // offers a Yes action that makes the request. Otherwise a short snackbar with white
            // text shows and the request is made at once. Both use code 0.
            if (currentUser != null) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Manage permission for read contacts when the app starts
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        Snackbar.make(rootView, R.string.contact_required, Snackbar.LENGTH_INDEFINITE) // Indefinite, so the message stays until the permission is granted
                                .setAction(R.string.yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                                    }
                                }).show();
                    } else {
                        Snackbar snackbar = Snackbar.make(rootView, R.string.contact_unavailable, Snackbar.LENGTH_SHORT);
                        View sbView = snackbar.getView();
                        // R.id.snackbar_text is the support library's id for the snackbar's
                        // message view.
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Holds the last positive title resource from a shown fragment; the app name until then.
     */
    private int titleResId = R.string.app_name;

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 0 gives "CASE_LISTGROUP", 1 to 4 give "CASE_Config", and any other value gives an empty tag.
     */
    private static String tagForPosition(int position) {
        String tg = "";
        switch (position) {
            case 0:
                tg = "CASE_LISTGROUP";
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                tg = "CASE_Config";
                break;

        }
        return tg;
    }

    /**
     * When true, replaceFragment and showFragmentAsRoot show the progress bar again after swapping
     * the fragment.
     */
    Boolean progressVisible = false;

    public boolean busy = false;
    /**
     * Tag of the fragment last placed by showFragment, replaceFragment or showFragmentAsRoot.
     */
    public String fragmentTag = "";
    public Boolean enabled = false;

    /**
     * Checks the tapped row and stores it as selectedPosition even when no fragment exists for it;
     * only position 0 leads to a new fragment.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawerList.setItemChecked(position, true);
            currentFragment = createFragment(position);
            selectedPosition = position;
            if (currentFragment != null)
                showFragment(currentFragment, position);
        }
    }

    /**
     * True until the first resume without extras, which is exempt from the missing-user check.
     */
    private Boolean firstResume = true;
    private final int apiUrlResId = R.string.APIURL;
    private final String lineBreak = "\n";
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
        }
    };
}
