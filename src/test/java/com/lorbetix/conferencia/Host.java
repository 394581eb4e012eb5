package com.lorbetix.conferencia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.sync.GenericAccountService;
import com.lorbetix.conferencia.sync.SyncAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of what the app asks of Android and Robolectric leaves undone, and the stand-in
 * backend, for the start and the tests: started activities are built and shown, an addAccount
 * reaches GenericAccountService's authenticator and the intent it returns is started.
 */
public class Host {
    public static final int PORT = 8089;
    public static StubServer server;
    /** The activities shown, oldest first; only the last one is resumed. */
    public static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    public static void startServer() throws Exception {
        // Frames come only as the clock moves, so endless animations (progress bars) cannot keep
        // the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        shown.clear();
        server = StubServer.start(PORT);
    }

    public static void stopServer() throws Exception {
        if (!shown.isEmpty() && !top().isDestroyed()) {
            // Leaves the screen as Android does, so its onStop ends what it runs in the background.
            shown.get(shown.size() - 1).pause().stop();
        }
        for (ActivityController<? extends Activity> controller : shown) {
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
            }
        }
        shown.clear();
        server.stop();
    }

    /** Runs the main looper until the condition holds; false when it does not within ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The activity on top, the one that is resumed. */
    public static Activity top() {
        return shown.get(shown.size() - 1).get();
    }

    /** Runs what is due on the main looper, moving its clock on by one frame. */
    public static void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } catch (NullPointerException e) {
            // Activity.recreate(): Robolectric asks for window focus before the paused Choreographer
            // has laid out the new activity, which is already resumed and shown.
            if (!e.getStackTrace()[1].getMethodName().equals("windowFocusChanged")) {
                throw e;
            }
        }
    }

    /** Builds and shows an activity as Android does for a started one, stopping the one below. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        if (!shown.isEmpty() && !top().isFinishing()) {
            shown.get(shown.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        shown.add(controller);
        idle();
        return activity;
    }

    /**
     * Does what Android would do next for the app: an account added through AccountManager goes
     * to the app's authenticator, whose intent is started, and each activity the app started is
     * built. Returns the last activity shown, or null when the app asked for none. Intents for
     * other apps (a call, a chooser) stay recorded for the caller to read.
     */
    public static Activity follow() throws Exception {
        Activity last = null;
        if (!shown.isEmpty() && top().isFinishing()) {
            // The one on top is resumed: it is paused and stopped before it is destroyed.
            shown.get(shown.size() - 1).pause().stop();
            while (!shown.isEmpty() && top().isFinishing()) {
                shown.remove(shown.size() - 1).destroy();
            }
            if (!shown.isEmpty()) {
                shown.get(shown.size() - 1).restart().resume();
                last = top();
            }
        }
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Bundle options = shadowOf(accounts).getNextAddAccountOptions();
        if (options != null) {
            GenericAccountService service = Robolectric.setupService(GenericAccountService.class);
            Bundle result = service.new Authenticator(service).addAccount(null,
                    service.getString(R.string.account_type), null, null, options);
            RuntimeEnvironment.getApplication().startActivity(
                    ((Intent) result.getParcelable(AccountManager.KEY_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                break;
            }
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            last = show(Class.forName(component.getClassName()).asSubclass(Activity.class), next);
        }
        idle();
        return last;
    }

    /** Hands a push message from the sender (a topic) to the app's messaging service, as Google's services do. */
    public static void push(String from, String title, String body) {
        Robolectric.buildService(ServerFirebaseNotification.class).create().get()
                .onMessageReceived(new RemoteMessage(from, new RemoteMessage.Notification(title, body)));
    }

    /**
     * Hands the app an SMS that Google Play services retrieved, as its SmsRetriever does: the
     * broadcast comes from a sender holding the SMS Retriever's send permission.
     */
    public static void smsRetrieved(String message) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        idle();
    }

    /** The app's account, or null. */
    public static Account account() {
        Application app = RuntimeEnvironment.getApplication();
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Runs the app's SyncAdapter on a thread of its own, as Android does for a sync the app requested
     * for its account (Robolectric only records the request); false when none is pending.
     */
    public static boolean sync() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Account account = account();
        final String authority = app.getString(R.string.account_provider);
        final ShadowContentResolver.Status status = account == null ? null : ShadowContentResolver.getStatus(account, authority);
        if (status == null || status.syncRequests == 0) {
            return false;
        }
        status.syncRequests = 0;
        final ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(authority);
        final SyncAdapter adapter = new SyncAdapter(app, true);
        Thread thread = new Thread(() -> adapter.onPerformSync(account, status.syncExtras, authority, provider, new SyncResult()));
        thread.start();
        thread.join();
        provider.close();
        return true;
    }

    /**
     * Asks the app's authenticator for its account's token, as Android does for getAuthToken when
     * the app dropped the cached one (Robolectric answers from its cache alone): a token given is
     * cached, an intent given is started. Returns the authenticator's answer, or null when a token
     * is cached or there is no account.
     */
    public static Bundle token() throws Exception {
        Account account = account();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        if (account == null || accounts.peekAuthToken(account, "hooplaAuth") != null) {
            return null;
        }
        GenericAccountService service = Robolectric.setupService(GenericAccountService.class);
        Bundle result = service.new Authenticator(service).getAuthToken(null, account, "hooplaAuth", new Bundle());
        if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            accounts.setAuthToken(account, "hooplaAuth", result.getString(AccountManager.KEY_AUTHTOKEN));
        } else {
            RuntimeEnvironment.getApplication().startActivity(
                    ((Intent) result.getParcelable(AccountManager.KEY_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return result;
    }

    /**
     * Registers a user on the backend through its API, as another phone running the app would;
     * returns the token.
     */
    public static String register(String phone, String name, String email, String password) throws Exception {
        api("POST", "/user/register", null, "phoneNumber=" + phone + "&email=" + email + "&password=" + password
                + "&userName=" + URLEncoder.encode(name, "UTF-8") + "&so=1&version=1.0");
        return api("POST", "/user/register/confirm", null, "phoneNumber=" + phone + "&code=" + lastPin(phone))
                .getHeaderField("Authorization");
    }

    /** The PIN of the last SMS the backend sent to the number. */
    public static String lastPin(String phone) {
        for (int i = server.outbox().size() - 1; i >= 0; i--) {
            StubServer.Sms sms = server.outbox().get(i);
            if (sms.to.endsWith(phone) && sms.text.matches("(?s).*\\b\\d{5}\\b.*")) {
                return sms.text.replaceAll("(?s)^\\D*(\\d{5}).*$", "$1");
            }
        }
        return null;
    }

    /**
     * A call to the backend's API from outside the app (another member's phone): a form when the
     * body is not JSON. Fails unless the answer is 200; read the answer with body().
     */
    public static HttpURLConnection api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.startsWith("{") || body.startsWith("[")
                    ? "application/json" : "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException(method + " " + path + ": " + connection.getResponseCode());
        }
        return connection;
    }

    public static String body(HttpURLConnection connection) throws Exception {
        java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Launches the app as its launcher icon does; returns MainActivity. */
    public static MainActivity launch() {
        return show(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
    }

    /**
     * Signs a registered user in through the app's own screens, as its first start does: the
     * launcher, the account the app asks for (LoginActivity's log-in screen), the PIN from the
     * backend's SMS; returns MainActivity, resumed with the user stored.
     */
    public static MainActivity signIn(String phone, String password) throws Exception {
        MainActivity main = launch();
        Activity login = follow();
        // A person takes longer to type than the first start takes to store the settings.
        waitFor(() -> !AccessData.getAllGroupTypes().isEmpty());
        Dialog terms = dialog(login);
        if (terms != null) {
            terms.findViewById(R.id.accept_button).performClick();
        }
        ((EditText) login.findViewById(R.id.editTextNumber)).setText(phone);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
        login.findViewById(R.id.addContactSave).performClick();
        if (!waitFor(() -> login.findViewById(R.id.editTextPin) != null)) {
            throw new IllegalStateException("no PIN screen");
        }
        ((EditText) login.findViewById(R.id.editTextPin)).setText(lastPin(phone));
        login.findViewById(R.id.checkpinbutton).performClick();
        if (!waitFor(login::isFinishing)) {
            throw new IllegalStateException("not signed in");
        }
        follow();
        return main;
    }

    /**
     * Types into a field as a person does: the tap gives it focus, which Robolectric's
     * Activity.getCurrentFocus does not see by itself.
     */
    public static void type(EditText field, String text) {
        field.requestFocus();
        Context context = field.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        shadowOf((Activity) context).setCurrentFocus(field);
        field.setText(text);
    }

    /** What is on the activity's screen, with the dialog shown over it, as a PNG file. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The texts of the visible text views on the activity's screen and in the dialog over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The newest dialog showing over the activity, or null. */
    public static Dialog dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    /**
     * Android's sync manager takes the app's sync status listeners (Robolectric has none to take
     * them): use with @Config(shadows = Host.SyncStatus.class).
     */
    @Implements(ContentResolver.class)
    public static class SyncStatus extends ShadowContentResolver {
        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }

    /** The phone's address book: contacts(number, name, ...) stores those contacts. */
    public static void contacts(String... numbersAndNames) {
        AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            book.names.put(numbersAndNames[i], numbersAndNames[i + 1]);
        }
    }

    /** The contacts provider's PhoneLookup: the contacts whose number matches, without photos. */
    public static class AddressBook extends ContentProvider {
        final Map<String, String> names = new LinkedHashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            long id = 0;
            for (Map.Entry<String, String> contact : names.entrySet()) {
                id++;
                if (uri.getPath().startsWith("/phone_lookup/") && PhoneNumberUtils.compare(contact.getKey(), uri.getLastPathSegment())) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? contact.getValue()
                                : projection[i].equals(ContactsContract.PhoneLookup._ID) ? (Object) id : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                texts.add(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
