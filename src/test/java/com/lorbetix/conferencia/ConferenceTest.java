/*
 * Robolectric tests of a group's conference screen against a StubServer that is started and
 * stopped around each test. setUp registers two users, reads their ids, creates a group owned by
 * the first with the second and an unregistered number as members, and marks the conference plan
 * paid. Each test signs in through the app, opens the group by tapping its row, and calls settle
 * until no request is in flight before it acts. The static helpers read the screen's state: member
 * rows and their call status, the size of the talking list, the toolbar menu and the private
 * conference socket.
 */
package com.lorbetix.conferencia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.tools.TLSSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.server.PaidPlans;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 19 to 23: a group's conference, started from the group or from the list and followed
 * through the conference socket; the group's recording flag; leaving or deleting a group; its
 * shortcut. Ana owns "Equipo" with Beto (registered) and Caro (not); she has a paid Conference plan.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ConferenceTest {
    /**
     * Plan type ids the server uses: 1 is the conference plan and 3 the recording plan.
     */
    static final int CONFERENCE_PLAN = 1;
    static final int RECORDING_PLAN = 3;
    /**
     * Tokens returned by registration for the owner and for the registered member.
     */
    String ana;
    String beto;
    long anaId;
    long betoId;
    /**
     * Server id of the group created in setUp.
     */
    long group;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        ana = Host.register("5512345678", "Ana Lopez", "ana@x.mx", "secret1");
        beto = Host.register("5587654321", "Beto Diaz", "beto@x.mx", "secret2");
        anaId = id("5512345678", "secret1");
        betoId = id("5587654321", "secret2");
        // Members are given as number then contact name; the third number is never registered, so
        // that member has no account.
        group = newGroup(ana, "Equipo", "5587654321", "Beto", "5511112222", "Caro");
        PaidPlans.markPaid(Host.server, anaId, CONFERENCE_PLAN);
    }

    @After
    public void tearDown() throws Exception {
        Host.stopServer();
    }

    @Test
    public void callInFromTheGroupDialsAndShowsTheCall() throws Exception {
        CreateGroupActivity screen = open(Host.signIn("5512345678", "secret1"), "Equipo");
        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.callin).performClick();
        // Settles so that the dial request and its conference socket are in place before the
        // checks poll.
        settle();

        // The owner's row shows connected and the talking list holds one entry.
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "Ana Lopez")) && talking(screen) == 1));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Call-in dials the number the server lists for the owner's first conference.
        assertEquals("tel:" + conferences(ana, anaId).get(0).getAsJsonObject().get("number").getAsString(), call.getDataString());
        assertEquals("Desconectado", status(screen, "Beto"));
        // During a call the call action bar is visible and the call-in button is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callAction).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.callin).getVisibility());
    }

    @Test
    public void duringACallEventsShowEachMemberAndCommandsReachTheBackend() throws Exception {
        MainActivity main = Host.signIn("5512345678", "secret1");
        waitForRow(main, "Equipo");
        // Shown again with no call going, the list stores "" as the group's conference number.
        main.findViewById(R.id.navigation_settings).performClick();
        Host.idle();
        main.findViewById(R.id.navigation_home).performClick();
        assertTrue(Host.waitFor(() -> "".equals(AccessData.getGroupById(group).number)));
        // The row's first button starts the conference on the server without placing a phone call,
        // so no activity is started.
        waitForRow(main, "Equipo").findViewById(R.id.btn1).performClick();
        assertTrue(Host.waitFor(() -> conferences(ana, anaId).size() == 1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Call all: everyone answers, and nobody is muted, so everyone talks.
        CreateGroupActivity screen = open(main, "Equipo");
        // With three members connected and none muted, the talking list holds three entries; each
        // mute or hang-up below lowers it by one.
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "Caro")) && talking(screen) == 3));

        // The member's mute button toggles: the first tap mutes and drops the count to two, and
        // the second tap restores three.
        row(screen, "Beto").findViewById(R.id.member_mute).performClick();
        assertTrue(Host.waitFor(() -> "En silencio".equals(status(screen, "Beto")) && talking(screen) == 2));
        row(screen, "Beto").findViewById(R.id.member_mute).performClick();
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "Beto")) && talking(screen) == 3));

        // Silencing the group mutes the owner and switches the button's text to the unmute label.
        screen.findViewById(R.id.silenceGroup).performClick();
        assertTrue(Host.waitFor(() -> "En silencio".equals(status(screen, "Ana Lopez")) && talking(screen) == 2));
        assertEquals("Quitar silencio", ((TextView) screen.findViewById(R.id.silencetext)).getText().toString());

        // The registered member's own socket connection, used to send commands as if from that
        // member's phone.
        WebSocketClient betosPhone = socket(beto, betoId);
        betosPhone.send("{\"type\":\"Command\",\"value\":\"Hangup\",\"iduser\":\"" + betoId + "\"}");
        assertTrue(Host.waitFor(() -> "Desconectado".equals(status(screen, "Beto")) && talking(screen) == 1));
        betosPhone.close();

        // Calling again reconnects the member who hung up, which raises the talking count to two.
        screen.findViewById(R.id.callagain).performClick();
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "Beto")) && talking(screen) == 2));

        // The SMS goes to the member without an account, with the group's name in the invitation
        // text.
        screen.findViewById(R.id.sendSMS).performClick();
        assertTrue(Host.waitFor(() -> "Enviado".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.server.outbox().toString().contains("+525511112222: Únete a la conferencia de Equipo"));

        // The owner's hang-up ends the conference: the screen starts again with no call.
        screen.findViewById(R.id.callhangout).performClick();
        // The screen is replaced by a new instance in the no-call state; comparing against the old
        // instance tells the restart apart.
        assertTrue(Host.waitFor(() -> Host.top() != screen && Host.top().findViewById(R.id.callin).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, Host.top().findViewById(R.id.callAction).getVisibility());
        // The server no longer lists any conference for the owner.
        assertEquals(0, conferences(ana, anaId).size());
    }

    /**
     * "D" talks with a one-letter name; Eva and Fer (stored from another group), added from Ana's
     * other phone, talk before the screen stores them.
     */
    @Test
    public void membersWithOneLetterNamesOrNotStoredYetTalk() throws Exception {
        // Adds a fourth member whose contact name is a single letter.
        Host.api("POST", "/groups/members", ana, "[{\"idgroup\":{\"idgroup\":" + group + "},\"iduser\":{\"phoneNumber\":\"5511113333\"},\"contactName\":\"D\"}]");
        // A second group stores one of the later members in the app before that member joins this
        // group.
        newGroup(ana, "Otro", "5587654321", "Beto", "5511115555", "Fer");
        CreateGroupActivity screen = open(Host.signIn("5512345678", "secret1"), "Equipo");
        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.callOut).performClick();
        settle();
        // Four talking entries: the owner, both original members and the one-letter member.
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "D")) && talking(screen) == 4));

        // Added on the server while the screen is open, so the screen has not stored these two
        // yet.
        Host.api("POST", "/groups/members", ana, "[{\"idgroup\":{\"idgroup\":" + group + "},\"iduser\":{\"phoneNumber\":\"5511114444\"},\"contactName\":\"Eva\"},"
                + "{\"idgroup\":{\"idgroup\":" + group + "},\"iduser\":{\"phoneNumber\":\"5511115555\"},\"contactName\":\"Fer\"}]");
        screen.findViewById(R.id.callagain).performClick();
        WebSocketClient betosPhone = socket(beto, betoId);
        // Finds the new member's server id in the member list and hangs that member up through the
        // socket.
        for (JsonElement member : JsonParser.parseString(Host.body(Host.api("GET", "/groups/" + group + "/members", ana, null))).getAsJsonArray()) {
            if (member.getAsJsonObject().get("contactName").getAsString().equals("Eva")) {
                betosPhone.send("{\"type\":\"Command\",\"value\":\"Hangup\",\"iduser\":\"" + member.getAsJsonObject().getAsJsonObject("iduser").get("iduser").getAsString() + "\"}");
            }
        }
        betosPhone.send("{\"type\":\"Command\",\"value\":\"Mute\",\"iduser\":\"" + betoId + "\"}");
        assertTrue(Host.waitFor(() -> "En silencio".equals(status(screen, "Beto")) && talking(screen) == 3));
        betosPhone.close();
    }

    /** The connection to the conference socket dropped during the call. */
    @Test
    public void withTheSocketClosedMuteAndRecordingAskToTryAgain() throws Exception {
        PaidPlans.markPaid(Host.server, anaId, RECORDING_PLAN);
        CreateGroupActivity screen = open(Host.signIn("5512345678", "secret1"), "Equipo");
        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.callOut).performClick();
        settle();
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "Caro"))));
        // Closes the app's own conference socket and waits until it is closed.
        socketOf(screen).closeBlocking();

        // With the socket closed, both the silence and the recording actions show the try-again
        // error and leave their labels unchanged.
        screen.findViewById(R.id.silenceGroup).performClick();
        Host.idle();
        assertEquals("Ocurrió un error, intenta de nuevo", ShadowToast.getTextOfLatestToast());
        assertEquals("Silenciar", ((TextView) screen.findViewById(R.id.silencetext)).getText().toString());
        ShadowToast.reset();
        screen.findViewById(R.id.recGroup).performClick();
        Host.idle();
        assertEquals("Ocurrió un error, intenta de nuevo", ShadowToast.getTextOfLatestToast());
        assertEquals("Grabar llamada", menu(screen).findItem(R.id.action_rec).getTitle().toString());
    }

    @Test
    public void recordingIsRefusedWhileTheRecordingPlanIsUnpaid() throws Exception {
        // The recording plan subscription exists but is never paid.
        Host.api("POST", "/user/" + anaId + "/subscriptions", ana, "idsubscriptionType=" + RECORDING_PLAN);
        CreateGroupActivity screen = open(Host.signIn("5512345678", "secret1"), "Equipo");
        menu(screen).performIdentifierAction(R.id.action_rec, 0);
        Host.idle();

        // The refusal is a toast, and the group's recording flag on the server stays false.
        assertEquals("Contrata un plan de grabación para grabar tus llamadas", ShadowToast.getTextOfLatestToast());
        assertFalse(recording());
        assertEquals("Grabar llamada", menu(screen).findItem(R.id.action_rec).getTitle().toString());
    }

    @Test
    public void recordingWithAPaidPlanTogglesTheGroupAndTheCall() throws Exception {
        PaidPlans.markPaid(Host.server, anaId, RECORDING_PLAN);
        CreateGroupActivity screen = open(Host.signIn("5512345678", "secret1"), "Equipo");
        // Outside a call, the menu item toggles the group's recording flag on the server and its
        // title follows.
        menu(screen).performIdentifierAction(R.id.action_rec, 0);
        assertTrue(Host.waitFor(this::recording));
        assertTrue(Host.waitFor(() -> "Dejar de grabar".equals(menu(screen).findItem(R.id.action_rec).getTitle().toString())));
        menu(screen).performIdentifierAction(R.id.action_rec, 0);
        assertTrue(Host.waitFor(() -> !recording()));

        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.callOut).performClick();
        settle();
        assertTrue(Host.waitFor(() -> "Conectado".equals(status(screen, "Caro"))));
        // During a call, the recording button updates the group and the menu title then shows that
        // recording is on.
        screen.findViewById(R.id.recGroup).performClick();
        Host.idle();
        assertEquals("Se actualizó la grabación del grupo", ShadowToast.getTextOfLatestToast());
        assertEquals("Dejar de grabar", menu(screen).findItem(R.id.action_rec).getTitle().toString());
    }

    @Test
    public void leavingOrDeletingAGroupTakesItOffTheList() throws Exception {
        // A group owned by the second user that has the signed-in user as a member, so the
        // signed-in user is only a member of it.
        long betos = newGroup(beto, "Amigos", "5512345678", "Ana", "5511112222", "Caro");
        MainActivity main = Host.signIn("5512345678", "secret1");

        CreateGroupActivity screen = open(main, "Amigos");
        menu(screen).performIdentifierAction(R.id.action_leave, 0);
        Host.idle();
        assertTrue(Host.texts(screen).contains("Abandonar grupo"));
        ((AlertDialog) Host.dialog(screen)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the screen, and the server's member list then lacks the
        // user.
        assertTrue(Host.waitFor(screen::isFinishing));
        assertFalse(Host.body(Host.api("GET", "/groups/" + betos + "/members", beto, null)).contains("Ana"));
        // Back on the list, the group that was left must disappear while the owned one stays.
        Host.follow();
        assertTrue(Host.waitFor(() -> find(list(main), "Amigos") == null && find(list(main), "Equipo") != null));

        CreateGroupActivity owned = open(main, "Equipo");
        // The owner deletes the group; afterwards it is gone from the other member's group list on
        // the server too.
        menu(owned).performIdentifierAction(R.id.action_delete, 0);
        Host.idle();
        assertTrue(Host.texts(owned).contains("Eliminar grupo"));
        ((AlertDialog) Host.dialog(owned)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(owned::isFinishing));
        assertFalse(Host.body(Host.api("GET", "/user/" + betoId + "/groups", beto, null)).contains("Equipo"));
        Host.follow();
        assertTrue(Host.waitFor(() -> find(list(main), "Equipo") == null));
    }

    @Test
    public void shortcutPinsTheGroup() throws Exception {
        CreateGroupActivity screen = open(Host.signIn("5512345678", "secret1"), "Equipo");
        // Pinning is synchronous: the shortcut is checked right after the menu action, with no
        // waiting.
        menu(screen).performIdentifierAction(R.id.action_shortcut, 0);

        List<ShortcutInfo> pinned = screen.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Equipo", pinned.get(0).getShortLabel().toString());
        assertEquals(CreateGroupActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // The pinned shortcut's intent carries the group id under id_group, the same extra that
        // pushes use.
        assertEquals(group, pinned.get(0).getIntent().getLongExtra("id_group", 0));
        assertEquals("Acceso directo creado", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the group as the app does: a tap on its row in the list. */
    static CreateGroupActivity open(MainActivity main, String name) throws Exception {
        // Waits for the row to be bound, taps it and follows the started activity into the group
        // screen.
        waitForRow(main, name).performClick();
        CreateGroupActivity screen = (CreateGroupActivity) Host.follow();
        settle();
        return screen;
    }

    /**
     * Waits until every request the app made is answered and handled (Retrofit names a thread after
     * the request it runs), so that no later answer opens another conference socket.
     */
    static void settle() throws Exception {
        // Counts consecutive quiet polls, where the main looper is idle and no Retrofit thread
        // other than Retrofit-Idle is alive.
        int[] quiet = {0};
        assertTrue(Host.waitFor(() -> {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle");
            }
            // Any busy poll resets the count, so three quiet polls in a row are needed; busy,
            // quiet, quiet, busy starts over at 0.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] == 3;
        }));
    }

    static View waitForRow(MainActivity main, String name) throws Exception {
        // One-element array so that the lambda can hand the found row back.
        View[] row = new View[1];
        assertTrue(Host.waitFor(() -> (row[0] = find(list(main), name)) != null));
        return row[0];
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.my_recycler_view);
    }

    /** The row showing the text now (not one the item animator is still fading out). */
    static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Null for positions that are not bound now, so only rows that are currently laid out
            // can match.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && GroupTest.find(holder.itemView, text) != null) {
                return holder.itemView;
            }
        }
        return null;
    }

    static View row(Activity screen, String member) {
        return find(list(screen), member);
    }

    /** The call status the member's row shows, or null when it shows none. */
    static String status(Activity screen, String member) {
        View row = row(screen, member);
        TextView status = row == null ? null : (TextView) row.findViewById(R.id.member_status);
        return status == null || status.getVisibility() != View.VISIBLE ? null : status.getText().toString();
    }

    static WebSocketClient socketOf(CreateGroupActivity screen) {
        try {
            // Reads the activity's private webSocketClient field by name; if that field is
            // renamed, this throws AssertionError.
            Field socket = CreateGroupActivity.class.getDeclaredField("webSocketClient");
            socket.setAccessible(true);
            return (WebSocketClient) socket.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int talking(Activity screen) {
        // The talking list's item count, which is the number of members currently counted as
        // talking.
        return ((RecyclerView) screen.findViewById(R.id.talking_scrollview)).getAdapter().getItemCount();
    }

    static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar_detail)).getMenu();
    }

    boolean recording() throws Exception {
        // Reads the group's isEnableRecording straight from the server, not from the screen.
        return JsonParser.parseString(Host.body(Host.api("GET", "/groups/" + group, ana, null)))
                .getAsJsonObject().get("isEnableRecording").getAsBoolean();
    }

    static JsonArray conferences(String token, long iduser) throws Exception {
        // The user's open conferences as the server lists them, empty when there are none.
        return JsonParser.parseString(Host.body(Host.api("GET", "/user/" + iduser + "/conferences", token, null))).getAsJsonArray();
    }

    /** A group the owner's phone creates on the backend, with members given as number, contact name. */
    static long newGroup(String token, String name, String... members) throws Exception {
        long id = JsonParser.parseString(Host.body(Host.api("POST", "/groups", token, "{\"name\":\"" + name + "\"}")))
                .getAsJsonObject().get("idgroup").getAsLong();
        JsonArray list = new JsonArray();
        // Members come in number and name pairs; an odd count makes members[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < members.length; i += 2) {
            list.add(JsonParser.parseString("{\"idgroup\":{\"idgroup\":" + id + "},\"iduser\":{\"phoneNumber\":\""
                    + members[i] + "\"},\"contactName\":\"" + members[i + 1] + "\"}"));
        }
        // All members are posted in one request after the group exists, since each entry names the
        // group id.
        Host.api("POST", "/groups/members", token, list.toString());
        return id;
    }

    static long id(String phone, String password) throws Exception {
        return JsonParser.parseString(Host.body(Host.api("POST", "/user/token", null, "user=" + phone + "&password=" + password)))
                .getAsJsonObject().get("iduser").getAsLong();
    }

    /** Another member's phone on the conference socket. */
    static WebSocketClient socket(String token, long iduser) throws Exception {
        // Uses the first listed conference's idService, so the user must already be in a
        // conference.
        String service = conferences(token, iduser).get(0).getAsJsonObject().get("idService").getAsString();
        // The conference socket listens one port above the HTTP server and takes the token as a
        // query parameter.
        WebSocketClient client = new WebSocketClient(new URI("wss://localhost:" + (Host.PORT + 1) + "/conference/"
                + service + "/1?token=" + token)) {
            // Incoming events are ignored, because this client only sends commands.
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        // TLSSocketFactory limits the socket to TLSv1.2 and TLSv1.1.
        client.setSocketFactory(new TLSSocketFactory());
        // connectBlocking returns false when the connection fails, which fails the test here.
        assertTrue(client.connectBlocking());
        return client;
    }
}
