/*
 * Robolectric tests that drive the app's group screen through its views against a backend that
 * setUp starts and tearDown stops, then check each result in up to three places: the backend's
 * REST answers through Host.api, the local store through AccessData, and the rows on screen. Each
 * test registers an owner with a paid plan and a second user. It then either builds a group
 * through the create form or makes one over the API with group() and opens it with openGroup().
 * The static helpers walk the view tree, tap toolbar menu items, accept dialogs and wait for the
 * RecyclerView to settle before reading rows. Every helper that calls the API needs the server
 * started first.
 */
package com.lorbetix.conferencia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.UserGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.PaidPlans;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A group in CreateGroupActivity: create, open, rename, add and remove members, pause them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GroupTest {
    /**
     * OWNER and PASSWORD are static so the static helpers signIn and id can use them; both users
     * in setUp are registered with PASSWORD, so id works for either phone.
     */
    static final String OWNER = "5512345601";
    static final String PASSWORD = "secret12";
    /**
     * Tokens returned by register, passed as the auth argument of Host.api; memberToken is used
     * only to start a conference as the non-owner.
     */
    String ownerToken;
    String memberToken;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        ownerToken = Host.register(OWNER, "Ana Lopez", "ana@x.mx", PASSWORD);
        // id(OWNER) signs in through /user/token, so it has to come after the registration on the
        // line above.
        PaidPlans.markPaid(Host.server, id(OWNER), 1);
        memberToken = Host.register("5512345602", "Beto Ruiz", "beto@x.mx", PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        Host.stopServer();
    }

    @Test
    public void createGroup() throws Exception {
        MainActivity main = signIn();
        tapMenu(main, R.id.action_newgroup);
        // The activity started by the menu tap.
        Activity create = Host.follow();
        RecyclerView rows = create.findViewById(R.id.my_recycler_view);
        // The name field is a row of the RecyclerView, not a fixed view, so it is looked up inside
        // the rows.
        Host.type((EditText) rows.findViewById(R.id.editText1), "Familia");
        addNumber(create, "5512345602");
        addNumber(create, "5587654321");
        tapMenu(create, R.id.action_save);

        // The saved group reopens in place of the form.
        assertTrue(Host.waitFor(() -> Host.follow() != null));
        Activity group = Host.top();
        assertTrue(create.isFinishing());
        assertTrue(Host.waitFor(() -> row(group, "Beto Ruiz") != null));
        // The extra defaults to 0, so a screen opened without it would have the member lookup
        // below ask for group 0.
        long idgroup = group.getIntent().getLongExtra("id_group", 0);
        JsonArray members = members(idgroup);
        // Three members: the owner plus the two added numbers. Each member entry nests its group
        // object under idgroup, which is where the name is read.
        assertEquals(3, members.size());
        assertEquals("Familia", members.get(0).getAsJsonObject().getAsJsonObject("idgroup").get("name").getAsString());
        Group stored = AccessData.getGroupById(idgroup);
        assertTrue(stored.owner);
        assertEquals(3, stored.items().size());
        // The group id in decimal form must be among the Firebase topics.
        assertTrue(topics().contains(String.valueOf(idgroup)));
        assertNotNull(row(group, "Ana Lopez"));
        // The number that no user registered with is shown as +52 followed by its ten digits,
        // while the registered one shows its user's name.
        assertNotNull(row(group, "+525587654321"));
        assertEquals(View.VISIBLE, group.findViewById(R.id.ic_edit).getVisibility());
    }

    /** The number rules and the limits of a new group, none of which reaches the backend. */
    @Test
    public void newGroupRules() throws Exception {
        MainActivity main = signIn();
        tapMenu(main, R.id.action_newgroup);
        Activity create = Host.follow();

        tapMenu(create, R.id.action_save);
        // Saving an empty form is refused both with a toast and with a text on the screen.
        assertEquals(create.getString(R.string.requiered_member), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(create).contains(create.getString(R.string.groupneed)));

        // The number is the assertion message, so a failure names the number that was let through.
        // The toast is reset first so the latest toast belongs to this attempt.
        for (String refused : new String[]{"8001234567", "018001234567", "9001234567"}) {
            ShadowToast.reset();
            addNumber(create, refused);
            assertEquals(refused, create.getString(R.string.incorrect_phone), ShadowToast.getTextOfLatestToast());
        }
        // Two rows with no members in the form, so none of the refused numbers was added.
        assertEquals(2, ((RecyclerView) create.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());

        addNumber(create, "5512345602");
        // The formatted number ends as +525587654321 below, so brackets, spaces and dashes are
        // dropped before the prefix is added.
        addNumber(create, "(55) 8765-4321");
        assertNotNull(row(create, "+525512345602"));
        assertNotNull(row(create, "+525587654321"));
        // i runs from 3 to 7, adding five more numbers for seven members; the eighth is refused
        // with membermax, leaving 2 + 7 = 9 rows.
        for (int i = 3; i <= 7; i++) {
            addNumber(create, "551111000" + i);
        }
        ShadowToast.reset();
        addNumber(create, "5511110008");
        assertEquals(create.getString(R.string.membermax), ShadowToast.getTextOfLatestToast());
        assertEquals(2 + 7, ((RecyclerView) create.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        // The owner still has no groups on the backend, so nothing typed into the form was sent.
        assertEquals("[]", Host.body(Host.api("GET", "/user/" + id(OWNER) + "/groups", ownerToken, null)));
    }

    @Test
    public void openGroup() throws Exception {
        // Made before signing in, so the list loaded by signIn already holds it.
        long idgroup = group("Trabajo", "5512345602", "5587654321");
        MainActivity main = signIn();
        assertTrue(Host.waitFor(() -> find(main.getWindow().getDecorView(), "Trabajo") != null));
        View card = find(main.getWindow().getDecorView(), "Trabajo");
        // Climbs from the title's TextView until its parent is the RecyclerView, which yields the
        // whole card that takes the click.
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        Activity group = Host.follow();

        assertTrue(group instanceof CreateGroupActivity);
        assertEquals(idgroup, group.getIntent().getLongExtra("id_group", 0));
        assertTrue(Host.waitFor(() -> row(group, "Beto Ruiz") != null));
        assertNotNull(row(group, "+525587654321"));
        assertEquals(View.VISIBLE, group.findViewById(R.id.ic_edit).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.circularImageView1).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.callin).getVisibility());
        // With no conference running, the call-in button shows and callAction stays gone.
        assertEquals(View.GONE, group.findViewById(R.id.callAction).getVisibility());

        // A conference another member started shows when the group is opened again.
        Host.api("POST", "/groups/" + idgroup + "/conference", memberToken, "callLinkWay=2");
        // Back to the list first, because openGroup starts the screen from the current top
        // activity.
        group.finish();
        Host.follow();
        Activity inCall = openGroup(idgroup);
        assertTrue(Host.waitFor(() -> inCall.findViewById(R.id.callAction).getVisibility() == View.VISIBLE));
        // INVISIBLE, not GONE, while a conference is running.
        assertEquals(View.INVISIBLE, inCall.findViewById(R.id.callin).getVisibility());
    }

    @Test
    public void renameGroup() throws Exception {
        long idgroup = group("Trabajo", "5512345602", "5587654321");
        Activity group = openGroup(idgroup);
        RecyclerView rows = group.findViewById(R.id.my_recycler_view);
        // An unchanged name only leaves edit mode.
        group.findViewById(R.id.ic_edit).performClick();
        settle(group);
        tapMenu(group, R.id.action_save);
        settle(group);
        assertNull(rows.findViewById(R.id.editText1));
        assertFalse(group.isFinishing());

        group.findViewById(R.id.ic_edit).performClick();
        settle(group);
        Host.type((EditText) rows.findViewById(R.id.editText1), "Oficina");
        // The conference check that a timer runs while the screen is open comes during the edit.
        ((CreateGroupActivity) group).checkConference();
        settle(group);
        tapMenu(group, R.id.action_save);

        // Done once another activity has been started and the group screen is no longer on top.
        assertTrue(Host.waitFor(() -> Host.follow() != null && Host.top() != group));
        // The new name must reach the backend, the local store, and the screen must close.
        assertEquals("Oficina", JsonParser.parseString(Host.body(Host.api("GET", "/groups/" + idgroup, ownerToken, null)))
                .getAsJsonObject().get("name").getAsString());
        assertEquals("Oficina", AccessData.getGroupById(idgroup).name);
        assertTrue(group.isFinishing());
    }

    /** Adding goes to the backend at once; removing is refused below the minimum. */
    @Test
    public void addAndRemoveMembers() throws Exception {
        long idgroup = group("Trabajo", "5512345602", "5587654321");
        Activity group = openGroup(idgroup);
        addNumber(group, "5511112222");
        // Adding is sent at once: three members become four on the backend without any save.
        assertTrue(Host.waitFor(() -> members(idgroup).size() == 4 && row(group, "+525511112222") != null));
        assertEquals(4, AccessData.getGroupById(idgroup).items().size());

        // Each removal is confirmed in its dialog, leaving the owner and Beto Ruiz.
        for (String member : new String[]{"+525511112222", "+525587654321"}) {
            row(group, member).findViewById(R.id.member_delete).performClick();
            accept(group);
            assertTrue(member, Host.waitFor(() -> row(group, member) == null));
        }
        assertEquals(2, members(idgroup).size());
        assertEquals(2, AccessData.getGroupById(idgroup).items().size());

        // With two members, removing is refused with a toast and no dialog, so only idle is run
        // and the backend still has two.
        row(group, "Beto Ruiz").findViewById(R.id.member_delete).performClick();
        Host.idle();
        assertEquals(group.getString(R.string.rulemembers), ShadowToast.getTextOfLatestToast());
        assertEquals(2, members(idgroup).size());

        // With no connection the new member stays on the screen.
        Host.server.stop();
        addNumber(group, "5511113333");
        assertTrue(Host.waitFor(() -> row(group, "+525511113333") != null));
        // The no-connection message shows, and goes before the next test's message would queue.
        String noNetwork = group.getString(R.string.network_error);
        assertTrue(Host.waitFor(() -> Host.texts(group).contains(noNetwork)));
        assertTrue(Host.waitFor(() -> !Host.texts(group).contains(noNetwork)));
    }

    /** A paused member stays paused after the group is synced again; the minimum holds. */
    @Test
    public void pauseMember() throws Exception {
        long idgroup = group("Trabajo", "5512345602", "5587654321");
        Activity group = openGroup(idgroup);
        // Pausing Beto Ruiz is confirmed in a dialog; a paused row is drawn with its name below
        // full opacity.
        row(group, "Beto Ruiz").findViewById(R.id.member_pause).performClick();
        accept(group);
        assertTrue(Host.waitFor(() -> paused(members(idgroup), "+525512345602")));
        assertTrue(Host.waitFor(() -> row(group, "Beto Ruiz").findViewById(R.id.member_name).getAlpha() < 1));

        // Of three members one is paused, so pausing another would leave only the owner active; it
        // is refused with the same toast as removal.
        row(group, "+525587654321").findViewById(R.id.member_pause).performClick();
        Host.idle();
        assertEquals(group.getString(R.string.rulemembers), ShadowToast.getTextOfLatestToast());
        assertFalse(paused(members(idgroup), "+525587654321"));

        group.finish();
        Host.follow();
        // The reopened screen loads the members again, and the pause must survive that load.
        Activity again = openGroup(idgroup);
        assertTrue(row(again, "Beto Ruiz").findViewById(R.id.member_name).getAlpha() < 1);
        // The local store is looked up by the number without the plus sign, unlike the rows.
        UserGroup beto = AccessData.getUserGroupByGroupAndUser(AccessData.getGroupById(idgroup).getId(),
                AccessData.getUserByPhoneNumber("525512345602").getId());
        assertTrue(beto.getIsPaused());

        // Pausing again resumes the member, restoring full opacity.
        row(again, "Beto Ruiz").findViewById(R.id.member_pause).performClick();
        accept(again);
        assertTrue(Host.waitFor(() -> !paused(members(idgroup), "+525512345602")));
        assertTrue(Host.waitFor(() -> row(again, "Beto Ruiz").findViewById(R.id.member_name).getAlpha() == 1));
    }

    // Signs the owner in; done when the list of groups has come from the backend.
    static MainActivity signIn() throws Exception {
        MainActivity main = Host.signIn(OWNER, PASSWORD);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefreshLayout);
        // Signed in only once the pull-to-refresh indicator has stopped, meaning the group list
        // has loaded.
        assertTrue(Host.waitFor(() -> !refresh.isRefreshing()));
        return main;
    }

    // A group made on the backend by the owner's phone, with those members.
    long group(String name, String... phones) throws Exception {
        // The group is created first to get its idgroup, which each member entry must carry.
        long idgroup = JsonParser.parseString(Host.body(Host.api("POST", "/groups", ownerToken, "{\"name\":\"" + name + "\"}")))
                .getAsJsonObject().get("idgroup").getAsLong();
        StringBuilder body = new StringBuilder("[");
        for (String phone : phones) {
            // A comma goes before every entry but the first, since the builder holds only "["
            // until then; two phones give
            // [{"idgroup":{"idgroup":N},"iduser":{"phoneNumber":"5512345602"}},{…}].
            body.append(body.length() > 1 ? "," : "").append("{\"idgroup\":{\"idgroup\":").append(idgroup)
                    .append("},\"iduser\":{\"phoneNumber\":\"").append(phone).append("\"}}");
        }
        Host.api("POST", "/groups/members", ownerToken, body.append("]").toString());
        return idgroup;
    }

    // Signs the owner in and opens the group as the app does from its list.
    Activity openGroup(long idgroup) throws Exception {
        // Signs in only when no activity is shown yet; otherwise the screen is started from
        // whatever is on top.
        if (Host.shown.isEmpty()) {
            signIn();
        }
        Host.top().startActivity(new android.content.Intent(Host.top(), CreateGroupActivity.class)
                .putExtra("id_group", idgroup).putExtra("activeConference", false));
        Activity group = Host.follow();
        // Done when the group's members and conferences have come from the backend.
        Field timer = CreateGroupActivity.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        assertTrue(Host.waitFor(() -> timer.get(group) != null && row(group, "Beto Ruiz") != null));
        return group;
    }

    static long id(String phone) throws Exception {
        // Signs in again with the shared password and reads iduser from the answer.
        return JsonParser.parseString(Host.body(Host.api("POST", "/user/token", null, "user=" + phone + "&password=" + PASSWORD)))
                .getAsJsonObject().get("iduser").getAsLong();
    }

    JsonArray members(long idgroup) throws Exception {
        return JsonParser.parseString(Host.body(Host.api("GET", "/groups/" + idgroup + "/members", ownerToken, null))).getAsJsonArray();
    }

    static boolean paused(JsonArray members, String phone) {
        for (JsonElement member : members) {
            JsonObject m = member.getAsJsonObject();
            // Members are matched by their number with the plus sign, as the backend returns it.
            if (m.getAsJsonObject("iduser").get("phoneNumber").getAsString().equals(phone)) {
                return m.get("isPaused").getAsBoolean();
            }
        }
        // A missing member fails the test rather than counting as not paused.
        throw new AssertionError(phone);
    }

    @SuppressWarnings("unchecked")
    static Set<String> topics() throws Exception {
        // Reads the private topics field of the FirebaseMessaging instance by reflection.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    // Types a number in the add-member row and taps its button.
    static void addNumber(Activity activity, String number) throws Exception {
        RecyclerView rows = activity.findViewById(R.id.my_recycler_view);
        // The number field and the add button live in a row of the list, so both are looked up
        // inside the rows.
        Host.type((EditText) rows.findViewById(R.id.editTextNumber), number);
        rows.findViewById(R.id.paperButton).performClick();
        // The keyboard going away (onAddUser hides it) resizes the window: the rows are laid out again.
        rows.requestLayout();
        // Waits for the layout requested above, so rows read next match what is shown.
        settle(activity);
    }

    // Waits until the rows stop moving.
    static void settle(Activity activity) throws Exception {
        RecyclerView rows = activity.findViewById(R.id.my_recycler_view);
        // Settled only when no animation is running, no adapter update is pending and no layout is
        // requested.
        assertTrue(Host.waitFor(() -> !rows.isAnimating() && !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested()));
    }

    // The member row showing that name, or null.
    static View row(Activity activity, String name) throws Exception {
        settle(activity);
        RecyclerView rows = activity.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.member_name);
            // A view still animating out has no adapter position (-1), so a removed member's row
            // is not returned while it fades.
            if (text != null && text.getText().toString().equals(name) && rows.getChildAdapterPosition(rows.getChildAt(i)) >= 0) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    static View find(View view, String text) {
        // Depth-first, in child order; the first exact text match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void accept(Activity activity) {
        // Idles first so the dialog is shown, and again after the click so the work it starts
        // runs.
        Host.idle();
        ((AlertDialog) Host.dialog(activity)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    // Taps an item of the activity's action bar menu.
    static void tapMenu(Activity activity, int id) {
        Host.idle();
        // Every Toolbar in the window is collected, and the first whose menu holds the id is used;
        // with none, the AssertionError names the id.
        List<View> bars = new ArrayList<>();
        collectToolbars(activity.getWindow().getDecorView(), bars);
        for (View bar : bars) {
            if (((Toolbar) bar).getMenu().findItem(id) != null) {
                ((Toolbar) bar).getMenu().performIdentifierAction(id, 0);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    static void collectToolbars(View view, List<View> bars) {
        // A Toolbar is added and still searched inside, since it is also a ViewGroup.
        if (view instanceof Toolbar) {
            bars.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectToolbars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }
}
