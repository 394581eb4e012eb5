/*
 * End-to-end Robolectric tests of the main screen against the stub backend. setUp starts the stub
 * server and tearDown stops it, so each test begins with no activities shown. A test registers
 * users and builds groups through Host.api, as other phones would, and signs in through the app's
 * own screens. It then polls with Host.waitFor until the fragment, the screen's texts or the
 * stored rows match. The helpers at the end read the screen: begins compares the leading texts
 * from Host.texts, row finds a list child by its title, shown reads the main fragment and drawn
 * looks for any painted pixel.
 */
package com.lorbetix.conferencia;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.google.gson.JsonParser;
import com.lorbetix.conferencia.adapter.ListGroupAdapter;
import com.lorbetix.conferencia.adapter.SimpleSectionedRecyclerViewAdapter;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.ListGroupFragment;
import com.lorbetix.conferencia.fragment.OptionFragment;
import com.lorbetix.conferencia.fragment.PlanActivity;
import com.lorbetix.conferencia.model.GeneralSetting;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.GroupType;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.model.UserSuscription;
import com.lorbetix.conferencia.tools.AvatarGroup.CircularImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stub.server.PaidPlans;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (JOBS.md B8-B13): start, group list, search, plans, navigation, contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = Host.SyncStatus.class)
public class MainScreenTest {
    /**
     * CARLA is never registered, so she exists on the backend only as a member's number and shows
     * by the name Host.contacts gives her.
     */
    static final String ME = "5512345678", BOB = "5587654321", CARLA = "5511112222", PASS = "secreto1";
    /**
     * Authorization tokens returned by Host.register; set only by groups(), so they stay null in
     * tests that do not call it.
     */
    String ana, beto;
    /**
     * Backend group ids read from the create answer in group(); set only by groups().
     */
    long trabajo, solo, amigos;

    @Before
    public void setUp() throws Exception {
        // Pauses the Choreographer, clears the list of shown activities and binds the stub server
        // on Host.PORT; tearDown must stop it so the next test can bind the same port.
        Host.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Pauses and stops the top activity, finishes every activity not yet destroyed, then stops
        // the server.
        Host.stopServer();
    }

    @Test
    public void startSignedInRoutesAndDownloadsTheSettings() throws Exception {
        Host.register(ME, "Ana Uno", "ana@x.mx", PASS);
        // Host.signIn returns the MainActivity built by its first launch, once the log-in activity
        // has finished and been removed.
        MainActivity main = Host.signIn(ME, PASS);
        assertTrue(Host.waitFor(() -> shown(main) instanceof ListGroupFragment));

        // Before the sync stores the parameters, the list opens all the same.
        new Delete().from(GeneralSetting.class).execute();
        // Host.show stops the activity below before building this new MainActivity, so only the
        // new one is resumed while the test waits.
        MainActivity unsynced = Host.launch();
        assertTrue(Host.waitFor(() -> shown(unsynced) instanceof ListGroupFragment));

        new Delete().from(GroupType.class).execute();
        new Delete().from(Language.class).execute();
        MainActivity again = Host.launch();
        // With both tables emptied, this launch must download group types and languages again, so
        // the wait holds only when both are stored once more.
        assertTrue(Host.waitFor(() -> shown(again) instanceof ListGroupFragment
                && !AccessData.getAllGroupTypes().isEmpty() && !AccessData.getAllLanguages().isEmpty()));

        User user = AccessData.getCurrentUser();
        user.email = null;
        user.save();
        MainActivity noEmail = Host.launch();
        // A stored user with no email routes to the options fragment instead of the group list.
        assertTrue(Host.waitFor(() -> shown(noEmail) instanceof OptionFragment));
    }

    @Test
    public void listGroupsSyncsTheBackendsGroups() throws Exception {
        groups();
        Host.contacts(CARLA, "Tia Carla");
        // Carla's name is stored before sign-in so the first sync can already show it.
        MainActivity main = signIn();
        // Owned groups first, each part under its header; "Solo" has one member and is hidden;
        // Carla shows with her name in the address book.
        assertTrue(Host.waitFor(() -> begins(main, "Mis grupos", "Trabajo", "Ana Uno, Beto",
                "Grupos en los que participo", "Amigos", "Beto Dos, Ana Uno, Tia Carla", "Grupos")));
        // Trabajo, Solo and Amigos are all stored, though Solo is hidden; memberships count 2 for
        // Trabajo, 1 for Solo and 3 for Amigos, so 6.
        assertEquals(3, AccessData.getAllGroups().size());
        assertEquals(6, AccessData.getAllUserGroups().size());
        // The conference Beto started shows on its group only; each row draws its avatar.
        assertEquals(View.VISIBLE, row(main, "Amigos").findViewById(R.id.animation_view).getVisibility());
        assertEquals(View.GONE, row(main, "Trabajo").findViewById(R.id.animation_view).getVisibility());
        assertTrue(drawn(row(main, "Amigos").findViewById(R.id.circularImageView1)));
        // An avatar that could not be drawn leaves its place empty.
        CircularImageView avatar = row(main, "Amigos").findViewById(R.id.circularImageView1);
        // The list holds one real bitmap and one null; drawn stays true because the real one still
        // paints pixels.
        avatar.setBitmaps(new ArrayList<>(Arrays.asList(BitmapFactory.decodeResource(main.getResources(), R.drawable.no_user), null)));
        assertTrue(drawn(avatar));
        // Beto's photo from the address book is read and its stream closed.
        final boolean[] closed = {false};
        Uri photo = Uri.parse("content://com.android.contacts/contacts/2/photo");
        // An empty stream whose close sets the flag, so the test can tell that the app closed the
        // photo stream it opened.
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });

        // Pulling the list down syncs again: what the backend no longer lists goes.
        long carla = 0;
        // Carla's user id is needed for the member DELETE below, and Beto's picture is pointed at
        // the registered photo so the next sync reads it.
        for (UserGroup member : AccessData.getAllUserGroups()) {
            if (member.iduser.phoneNumber.endsWith(CARLA)) carla = member.iduser.iduser;
            if (member.iduser.phoneNumber.endsWith(BOB)) {
                member.iduser.picture = photo.toString();
                member.iduser.save();
            }
        }
        Host.api("DELETE", "/groups/" + trabajo, ana, null);
        Host.api("DELETE", "/groups/" + amigos + "/members/" + carla, beto, null);
        // pull ends the spinner's animation by hand; without it the refresh would wait on frames
        // the paused Choreographer does not give.
        pull(main);
        assertTrue(Host.waitFor(() -> begins(main, "Grupos en los que participo", "Amigos", "Beto Dos, Ana Uno", "Grupos")));
        assertTrue(closed[0]);
        assertNull(AccessData.getGroupById(trabajo));
        // What remains is Solo with 1 member and Amigos with Beto and Ana, so 3.
        assertEquals(3, AccessData.getAllUserGroups().size());
        Host.api("DELETE", "/groups/" + amigos, beto, null);
        Host.api("DELETE", "/groups/" + solo, ana, null);
        pull(main);
        // With every group deleted on the backend, the list shows no group section and the store
        // holds no groups.
        assertTrue(Host.waitFor(() -> begins(main, "Grupos") && AccessData.getAllGroups().isEmpty()));
    }

    @Test
    public void searchFindsGroupsByGroupOrMemberName() throws Exception {
        groups();
        Host.contacts(CARLA, "Tia Carla");
        MainActivity main = signIn();
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Beto Dos, Ana Uno, Tia Carla")));
        main.findViewById(R.id.action_search).performClick();
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // Matching ignores case: "TRAB" finds Trabajo.
        search.setQuery("TRAB", false);
        assertTrue(Host.waitFor(() -> begins(main, "Resultados de la búsqueda", "Trabajo", "Ana Uno, Beto", "Grupos")));
        // A query can also match a member's name from the address book, as "tia c" finds Amigos
        // through Tia Carla.
        search.setQuery("tia c", false);
        assertTrue(Host.waitFor(() -> begins(main, "Resultados de la búsqueda", "Amigos", "Beto Dos, Ana Uno, Tia Carla", "Grupos")));
        search.setQuery("zorro", false);
        assertTrue(Host.waitFor(() -> begins(main, "Sin resultados", "Grupos")));
        search.setQuery("", false);
        assertTrue(Host.waitFor(() -> begins(main, "Mis grupos", "Trabajo")));
        // The row that showed "no results" now shows a group, which swipes to its call buttons.
        ViewPager pager = row(main, "Trabajo").findViewById(R.id.viewPager);
        long time = SystemClock.uptimeMillis();
        // DOWN at x 300, then ten moves of 25 px each over 100 ms to x 50, then UP at 110 ms: a
        // 250 px drag to the left moves the pager on to page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, pager.getHeight() / 2f, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, pager.getHeight() / 2f, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 50, pager.getHeight() / 2f, 0));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void sectionsShiftTheChangesOfTheRowsBelowThem() throws Exception {
        List<Group> groups = new ArrayList<>(Arrays.asList(new Group(), new Group(), new Group()));
        ListGroupAdapter rows = new ListGroupAdapter(groups, R.layout.cardgroup_inner_content, null);
        // Wraps the group rows so that each section header takes one list position of its own.
        SimpleSectionedRecyclerViewAdapter list = new SimpleSectionedRecyclerViewAdapter(RuntimeEnvironment.getApplication(),
                R.layout.section, R.id.section_text, rows);
        list.setSections(new SimpleSectionedRecyclerViewAdapter.Section[]{
                new SimpleSectionedRecyclerViewAdapter.Section(0, "Mis grupos"), new SimpleSectionedRecyclerViewAdapter.Section(2, "Grupos en los que participo")});
        final List<String> told = new ArrayList<>();
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                told.add("changed " + start + " " + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("inserted " + start + " " + count);
            }
        });
        // Rows 0-1 sit under the first header and 2-3 (with the blank row) under the second.
        rows.setGroups(groups);
        rows.insertGroup(3, new Group());
        // Row r sits at list position r+1 below the first header and r+2 below the second. So a
        // change over rows 0 to 3 becomes "changed 1 5", with the second header included, and an
        // insert at row 3 becomes "inserted 5 1".
        assertEquals(Arrays.asList("changed 1 5", "inserted 5 1"), told);
    }

    @Test
    public void subscriptionCheckStoresThePlansAndTheRecordingFlag() throws Exception {
        String token = Host.register(ME, "Ana Uno", "ana@x.mx", PASS);
        signIn();
        // Without a plan PlanActivity opens.
        assertTrue(Host.waitFor(() -> {
            // The app only records the start of PlanActivity, so follow must build it before top
            // can show it.
            Host.follow();
            return Host.top() instanceof PlanActivity;
        }));
        long me = AccessData.getCurrentUser().iduser;
        // Ids passed to PaidPlans are used as they stand; the subscription below asks for a plan
        // the stub does not yet mark as paid.
        PaidPlans.markPaid(Host.server, me, 1);
        Host.api("POST", "/user/" + me + "/subscriptions", token, "idsubscriptionType=3");
        // Finishing the plan screen and following pops back to the MainActivity below it.
        Host.top().finish();
        Host.follow();
        // A recording plan not paid yet gives no recording; paid, it does.
        Host.launch();
        assertTrue(Host.waitFor(() -> plans().containsAll(Arrays.asList("Conference", "RecordingPerMonth"))));
        // A recording plan that is stored but not yet paid leaves the user's recording flag false.
        assertFalse(AccessData.getCurrentUser().recording);
        PaidPlans.markPaid(Host.server, me, 3);
        Host.launch();
        assertTrue(Host.waitFor(() -> AccessData.getCurrentUser().recording));
        // Host.launch builds activities directly and records none, so a null here means the app
        // itself asked for no screen, PlanActivity included, once it had a plan.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bottomNavigationSwitchesBetweenListAndOptions() throws Exception {
        groups();
        MainActivity main = signIn();
        main.findViewById(R.id.navigation_settings).performClick();
        assertTrue(Host.waitFor(() -> shown(main) instanceof OptionFragment && Host.texts(main).contains("ana@x.mx")));
        main.findViewById(R.id.navigation_home).performClick();
        assertTrue(Host.waitFor(() -> shown(main) instanceof ListGroupFragment && Host.texts(main).contains("Trabajo")));
    }

    @Test
    public void contactsPermissionIsAskedAndADenialShown() throws Exception {
        Host.register(ME, "Ana Uno", "ana@x.mx", PASS);
        MainActivity main = Host.signIn(ME, PASS);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The contacts permission is requested with request code 0 once sign-in has finished.
        assertEquals(0, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
        String unavailable = main.getString(R.string.contact_unavailable);
        assertTrue(Host.waitFor(() -> !Host.texts(main).contains(unavailable)));
        // Answers the request as a denial; the app must then show the contact_unavailable text.
        main.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Host.waitFor(() -> Host.texts(main).contains(unavailable)));

        // Asked again after a denial, the app explains first and asks on "yes".
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // shown.get(0) is main; pausing and resuming it runs the permission check again, now with
        // the rationale flag set.
        Host.shown.get(0).pause().resume();
        assertTrue(Host.waitFor(() -> Host.texts(main).contains(main.getString(R.string.contact_required))));
        // The last request is still the same object: the app explains first and does not ask
        // before the snackbar action is clicked.
        assertEquals(request, shadowOf(main).getLastRequestedPermission());
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        // A new request object proves the snackbar action asked again with the same code 0.
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
    }

    /**
     * Ana owns "Trabajo" (with Beto) and "Solo" (alone); Beto owns "Amigos" (with Ana and Carla,
     * who has no account) and has started its conference.
     */
    private void groups() throws Exception {
        ana = Host.register(ME, "Ana Uno", "ana@x.mx", PASS);
        beto = Host.register(BOB, "Beto Dos", "beto@x.mx", "secreto2");
        trabajo = group(ana, "Trabajo", BOB, "Beto");
        solo = group(ana, "Solo");
        amigos = group(beto, "Amigos", ME, "Anita", CARLA, "Carla");
        // Beto starts the conference on Amigos only, which gives that row its animation view.
        Host.api("POST", "/groups/" + amigos + "/conference", beto, "callLinkWay=1");
    }

    /**
     * Pulls the list down as a finger does. Robolectric draws no frames, so the spinner's
     * animation is ended as the last frame would end it.
     */
    private static void pull(Activity main) throws Exception {
        ViewGroup layout = main.findViewById(R.id.swipeRefreshLayout);
        // at[1] is the layout's top in window coordinates; the touch events below are sent to the
        // decor view, so they use window coordinates.
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        float x = layout.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        // DOWN 50 px below the layout's top, ten moves of 60 px each over 200 ms, then UP 650 px
        // down at 220 ms; idling after each move lets the layout follow the finger.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, at[1] + 50, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, at[1] + 50 + i * 60, 0));
            Host.idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, at[1] + 650, 0));
        for (int i = 0; i < layout.getChildCount(); i++) {
            View spinner = layout.getChildAt(i);
            if (spinner.getAnimation() != null) {
                // getMethod finds only public methods, so this needs the spinner's class to expose
                // onAnimationEnd publicly; children with no animation are left alone.
                Method end = spinner.getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(spinner);
            }
        }
    }

    /** A group created on the backend from the owner's phone with these members (number, name). */
    private static long group(String token, String name, String... members) throws Exception {
        // Creates the group from a JSON body, so Host.api sends it as application/json, then reads
        // idgroup from the answer.
        long id = new JsonParser().parse(Host.body(Host.api("POST", "/groups", token, "{\"name\":\"" + name + "\"}")))
                .getAsJsonObject().get("idgroup").getAsLong();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < members.length; i += 2) {
            // Members come in pairs of number and contact name; the pair (ME, "Anita") adds
            // {"idgroup":{"idgroup":id},"iduser":{"phoneNumber":"5512345678"},"contactName":"Anita"},
            // and an odd count runs past the array.
            body.append(body.length() == 0 ? "[" : ",").append("{\"idgroup\":{\"idgroup\":").append(id)
                    .append("},\"iduser\":{\"phoneNumber\":\"").append(members[i])
                    .append("\"},\"contactName\":\"").append(members[i + 1]).append("\"}");
        }
        // With no members, as for Solo, no member call is made and the group has its owner alone.
        if (members.length > 0) {
            Host.api("POST", "/groups/members", token, body.append("]").toString());
        }
        return id;
    }

    /** Signs Ana in on a phone where the app may read the contacts. */
    private static MainActivity signIn() throws Exception {
        // Granted before the app starts, so its contacts check finds the permission already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return Host.signIn(ME, PASS);
    }

    /** The kinds of plan stored. */
    private static Set<String> plans() {
        // A set, so several stored plans of one kind count once.
        Set<String> plans = new HashSet<>();
        for (UserSuscription plan : AccessData.getAllUserSuscriptions()) {
            plans.add(plan.idsubscriptionType.description);
        }
        return plans;
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, the view itself
     * included, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen's texts begin with these. */
    private static boolean begins(Activity activity, String... texts) {
        List<String> shown = Host.texts(activity);
        // A screen with fewer texts than expected gives false rather than a subList exception.
        return shown.size() >= texts.length && shown.subList(0, texts.length).equals(Arrays.asList(texts));
    }

    private static Fragment shown(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /** The list's row showing the group. */
    private static View row(Activity main, String name) {
        // Only the rows currently laid out in the RecyclerView are children, so a group scrolled
        // off screen is not found.
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.card_main_inner_simple_title);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean drawn(View view) {
        // createBitmap throws for a view with zero width or height, so the view must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // A pixel value of 0 is fully transparent, so any other value means the view
                // painted something.
                if (bitmap.getPixel(x, y) != 0) return true;
            }
        }
        return false;
    }
}
