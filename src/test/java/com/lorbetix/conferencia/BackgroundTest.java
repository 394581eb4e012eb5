/*
 * Robolectric tests of push notifications, topic subscriptions, the sync adapter and the account
 * token, run against a StubServer that setUp starts and tearDown stops. setUp registers a user,
 * logs in over the API to learn its id and marks a conference plan paid, so signing in through the
 * app reaches the group list. Each test then signs in through the app's first start and drives
 * pushes, syncs and account calls through the shared Host helper. Host.server is replaced whenever
 * a test restarts the server, so tearDown stops the instance that is running.
 */
package com.lorbetix.conferencia;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.widget.EditText;

import com.activeandroid.query.Delete;
import com.google.gson.JsonParser;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.fragment.PlanActivity;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.sync.SyncAdapter;
import com.lorbetix.conferencia.sync.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.PaidPlans;
import stub.server.StubServer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: push notifications, the sync and the account's token (JOBS.md E31-E33). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private static final String PHONE = "5512345678";
    private static final String PASSWORD = "secreto1";
    private String token;
    /**
     * Server-side user id, read from the log-in answer and used in the plan, member and topic
     * paths.
     */
    private long me;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        token = Host.register(PHONE, "Ana Uno", "ana@example.com", PASSWORD);
        // Logs in over the API, not through the app, only to read iduser from the JSON answer.
        me = JsonParser.parseString(Host.body(Host.api("POST", "/user/token", null,
                "user=" + PHONE + "&password=" + PASSWORD))).getAsJsonObject().get("iduser").getAsLong();
        // A paid Conference plan, so the list opens no plans screen.
        PaidPlans.markPaid(Host.server, me, 1);
        // Granted up front so the app can read contacts during the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() throws Exception {
        Host.stopServer();
    }

    /**
     * Creates a group owned by this user on the server, with no members, and returns the id the
     * server assigned.
     */
    private long group(String name) throws Exception {
        return JsonParser.parseString(Host.body(Host.api("POST", "/groups", token, "{\"name\":\"" + name + "\"}")))
                .getAsJsonObject().get("idgroup").getAsLong();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The intent saved in the notification's content PendingIntent, which is the screen a tap
     * would open.
     */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Signs Ana in through the app's first start and waits for the list's plan check. */
    private void signIn() throws Exception {
        Host.signIn(PHONE, PASSWORD);
        // Plan subscriptions are stored only once the list's plan check has answered, so a
        // non-empty list means sign-in is done.
        Host.waitFor(() -> !AccessData.getAllUserSuscriptions().isEmpty());
    }

    @Test
    public void aPushForAGroupOpensThatGroup() throws Exception {
        long family = group("Familia");
        long work = group("Trabajo");
        signIn();

        // Group pushes go to the topic named after the group id; the title is the group name,
        // which tells the two notifications apart below.
        Host.push("/topics/" + family, "Familia", "Te llaman a la conferencia");
        Host.push("/topics/" + work, "Trabajo", "Te llaman a la conferencia");

        // Two pushes give two notifications, so the second does not replace the first.
        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            assertEquals("Te llaman a la conferencia", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(CreateGroupActivity.class.getName(), opens(notification).getComponent().getClassName());
            // Each notification must carry its own group's id as the id_group extra: the one
            // titled with the first group's name opens that group, and the other opens the second.
            assertEquals(title.equals("Familia") ? family : work, opens(notification).getLongExtra("id_group", 0));
        }
    }

    @Test
    public void aPausedGroupSendsNoPush() throws Exception {
        long family = group("Familia");
        long work = group("Trabajo");
        // Paused on the server before sign-in, so the app sees the membership paused from its
        // first load.
        Host.api("PUT", "/groups/" + work + "/members/" + me + "/pause", token, "paused=true");
        // Drops topics recorded earlier so only the subscriptions made by this sign-in are
        // checked.
        GroupTest.topics().clear();
        signIn();

        assertTrue(Host.waitFor(() -> GroupTest.topics().contains(String.valueOf(family))));
        // Checked only after the other group's subscription has arrived, so the paused group's
        // absence is not just a subscription still pending.
        assertFalse(GroupTest.topics().contains(String.valueOf(work)));
    }

    @Test
    public void subscriptionTopicsOpenThePlansAndMainActivityForwardsBothKinds() throws Exception {
        long family = group("Familia");
        signIn();

        // Plan notices use the topic S_ followed by the user id and open the plans screen instead
        // of a group.
        Host.push("/topics/S_" + me, "Tu plan", "Tu plan vence mañana");
        assertEquals(PlanActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());

        // The main screen gets the keys a push carries as string extras: a user id under
        // iDUserSubscription forwards to the plans screen, and a group id under idGroup forwards
        // to that group's screen.
        MainActivity main = Host.show(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("iDUserSubscription", String.valueOf(me)));
        assertEquals(PlanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main = Host.show(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("idGroup", String.valueOf(family)));
        Intent forwarded = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(family, forwarded.getLongExtra("id_group", 0));
        // Once: not again at its first resume, nor when the user comes back to the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.shown.get(Host.shown.size() - 1).pause().stop().restart().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theSyncRefreshesTheRecordingFlagAndTheSettings() throws Exception {
        signIn();
        // The recording plan paid since, and no languages stored.
        PaidPlans.markPaid(Host.server, me, 3);
        new Delete().from(Language.class).execute();

        assertTrue(Host.sync());
        assertTrue(Host.waitFor(() -> AccessData.getCurrentUser().recording));
        assertEquals(2, AccessData.getAllLanguages().size());
    }

    @Test
    public void onlyAPaidRecordingPlanSetsTheRecordingFlag() throws Exception {
        // Creates a recording plan subscription but never marks it paid, so it must not set the
        // flag.
        Host.api("POST", "/user/" + me + "/subscriptions", token, "idsubscriptionType=3");
        signIn();
        assertFalse(AccessData.getCurrentUser().recording);

        // A flag left from a recording plan that is no longer paid.
        User user = AccessData.getCurrentUser();
        user.recording = true;
        user.save();
        assertTrue(Host.sync());
        assertTrue(Host.waitFor(() -> !AccessData.getCurrentUser().recording));
    }

    @Test
    public void aFailedSyncIsReportedAndOneWithNoUserIsStillRequested() throws Exception {
        signIn();
        Host.sync();
        // No connection while the settings are due: Android is told, so it retries.
        new Delete().from(Language.class).execute();
        Host.server.stop();
        // Runs the adapter directly on a worker thread, and join waits for it to end before the
        // result is read.
        final SyncAdapter adapter = new SyncAdapter(RuntimeEnvironment.getApplication(), true);
        final SyncResult result = new SyncResult();
        Thread thread = new Thread(() -> adapter.onPerformSync(Host.account(), new Bundle(), "", null, result));
        thread.start();
        thread.join();
        // Restarted on the same port and stored back into Host.server so that tearDown stops this
        // instance.
        Host.server = StubServer.start(Host.PORT);
        // The network failure must show up in the SyncResult's soft-error counts.
        assertTrue(result.hasSoftError());

        // With no user stored, SyncUtils still sets up the account and requests a sync, which
        // Host.sync must see carried out.
        new Delete().from(User.class).execute();
        SyncUtils syncUtils = new SyncUtils(Host.top());
        syncUtils.initAccount(Host.top());
        syncUtils.triggerRefresh();
        assertTrue(Host.sync());
    }

    @Test
    public void theTokenIsTheStoredOneOrANewLogIn() throws Exception {
        signIn();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The token stored at sign-in; both the authenticator's answer and the account manager's
        // cache must equal it.
        String stored = AccessData.getCurrentUser().token;
        // The list dropped the cached token and asked for one.
        assertEquals(stored, Host.token().getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(stored, accounts.peekAuthToken(Host.account(), "hooplaAuth"));

        // No user stored: a log-in with the account's password.
        new Delete().from(User.class).execute();
        // Invalidating the cached token sends the next request through the app's authenticator
        // instead of the cache.
        accounts.invalidateAuthToken(Host.account().type, stored);
        String renewed = Host.token().getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(stored, renewed);
        // The token from the new log-in is also saved as the current user's token.
        assertEquals(renewed, AccessData.getCurrentUser().token);
        Host.api("GET", "/user/" + me + "/subscriptions", renewed, null);

        // The password changed on another phone: the log-in is refused and LoginActivity opens.
        Host.api("POST", "/user/password/sms", null, "phoneNumber=" + PHONE);
        new Delete().from(User.class).execute();
        accounts.invalidateAuthToken(Host.account().type, renewed);
        // A refused log-in answers with an intent under KEY_INTENT instead of a token, and
        // following it opens the log-in screen.
        assertTrue(Host.token().containsKey(AccountManager.KEY_INTENT));
        assertTrue(Host.follow() instanceof LoginActivity);
    }

    @Test
    public void a401SignsOutOtherErrorsOnlyShowAMessage() throws Exception {
        signIn();

        // No connection: a message, still signed in.
        Host.server.stop();
        // Switching to settings and back to home reloads the group list, which makes the request
        // that fails.
        Host.top().findViewById(R.id.navigation_settings).performClick();
        Host.idle();
        Host.top().findViewById(R.id.navigation_home).performClick();
        final String noConnection = Host.top().getString(R.string.network_error);
        assertTrue(Host.waitFor(() -> Host.texts(Host.top()).contains(noConnection)));
        assertNotNull(AccessData.getCurrentUser());
        assertNotNull(Host.account());

        // A backend that no longer knows the token: 401 signs out and opens LoginActivity.
        Host.server = StubServer.start(Host.PORT);
        Host.top().findViewById(R.id.navigation_settings).performClick();
        Host.idle();
        Host.top().findViewById(R.id.navigation_home).performClick();
        // A 401 removes both the stored user and the Android account, and the log-in screen is the
        // next activity.
        assertTrue(Host.waitFor(() -> AccessData.getCurrentUser() == null && Host.account() == null));
        final Activity login = Host.follow();
        assertTrue(login instanceof LoginActivity);

        // On the log-in screen a 401 (a user the backend does not know) only shows its message.
        ((EditText) login.findViewById(R.id.editTextNumber)).setText(PHONE);
        ((EditText) login.findViewById(R.id.editText2)).setText(PASSWORD);
        login.findViewById(R.id.addContactSave).performClick();
        assertTrue(Host.waitFor(() -> Host.texts(login).contains("Número o contraseña incorrectos")));
        // The log-in screen stays open after its own 401 instead of signing out again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void a401AfterTheAccountWasRemovedStillSignsOut() throws Exception {
        signIn();
        Host.top().findViewById(R.id.navigation_settings).performClick();
        Host.idle();
        // Removed in Android's settings; then a backend that no longer knows the token.
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(Host.account());
        Host.server.stop();
        Host.server = StubServer.start(Host.PORT);
        // Editing and saving a settings option makes the request that the restarted server refuses
        // with 401.
        Host.top().findViewById(R.id.imageButtonoption).performClick();
        Host.top().findViewById(R.id.imageSaveButtonoption).performClick();
        assertTrue(Host.waitFor(() -> AccessData.getCurrentUser() == null));
    }
}
