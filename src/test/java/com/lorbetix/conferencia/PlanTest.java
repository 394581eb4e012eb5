/*
 * Robolectric tests of the subscription plans screen opened from the settings list, reusing
 * OptionsTest's settings, open, toast and string helpers. card, text, greyed and accept read a
 * card's state by adapter position and confirm its dialog, and backend reads the user's
 * subscriptions straight from the stub server. PaidPlans.markPaid turns a subscription into a paid
 * one on the server, and the tests reopen the screen to see the new card states and the recording
 * flag.
 */
package com.lorbetix.conferencia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.PlanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.PaidPlans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 30: the plans, as the settings list opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class PlanTest {
    // Cards in the order of the backend's plans, with the blank one the screen puts second.
    static final int CONFERENCE = 0, RECORDING_MONTH = 3, RECORDING_DAY = 4;

    @Before
    public void start() throws Exception {
        // Each test runs against a server started here and stopped after it.
        Host.startServer();
    }

    @After
    public void stop() throws Exception {
        Host.stopServer();
    }

    static Activity plans(MainActivity main) throws Exception {
        Activity plans = OptionsTest.open(main, R.id.listviewoption, "Suscripciones");
        assertTrue(plans instanceof PlanActivity);
        RecyclerView cards = (RecyclerView) plans.findViewById(R.id.my_recycler_view);
        // card() finds holders by adapter position and gets null for cards that are not laid out,
        // so the check that all five cards are children matters.
        assertTrue(Host.waitFor(() -> cards.getChildCount() == 5));
        return plans;
    }

    static View card(Activity plans, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) plans.findViewById(R.id.my_recycler_view))
                .findViewHolderForAdapterPosition(position);
        // Null when the position has no laid-out holder.
        return holder != null ? holder.itemView : null;
    }

    /** The text a card shows in the view, "" when hidden, null while the card is not laid out. */
    static String text(Activity plans, int position, int id) {
        View card = card(plans, position);
        if (card == null) {
            return null;
        }
        View view = card.findViewById(id);
        // A view that is INVISIBLE or GONE reads as "", so callers can treat a hidden button and
        // an empty one alike.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    static boolean greyed(Activity plans, int position) {
        // A card counts as greyed when its background equals color_gray and its button text is
        // empty or hidden; text() would return null for a missing card, which would fail here.
        return ((CardView) card(plans, position).findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor()
                == plans.getResources().getColor(R.color.color_gray) && text(plans, position, R.id.imageButton).isEmpty();
    }

    /** Taps the card's button and accepts the dialog; returns the dialog's text. */
    static String accept(Activity plans, int position) {
        card(plans, position).findViewById(R.id.imageButton).performClick();
        AlertDialog dialog = (AlertDialog) Host.dialog(plans);
        // The description is read before the positive button is clicked, because the click
        // dismisses the dialog.
        String text = ((TextView) dialog.findViewById(R.id.description)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    static String backend(long iduser) throws Exception {
        // Reads the subscriptions with the signed-in user's token, bypassing the screen.
        return Host.body(Host.api("GET", "/user/" + iduser + "/subscriptions", AccessData.getCurrentUser().token, null));
    }

    @Test
    public void subscribingLeavesThePlanPendingUntilPaid() throws Exception {
        Activity plans = plans(OptionsTest.settings());
        long iduser = AccessData.getCurrentUser().iduser;
        // Subscribing to the conference plan asks to confirm a $49.00 monthly charge.
        assertEquals("Se cobrarán $49.00 al mes por este plan. ¿Deseas continuar?", accept(plans, CONFERENCE));
        assertTrue(OptionsTest.toast(R.string.subscribe_success));
        assertTrue(Host.waitFor(() -> OptionsTest.string(R.string.pending).equals(text(plans, CONFERENCE, R.id.active))));
        assertEquals(OptionsTest.string(R.string.unsubscribe), text(plans, CONFERENCE, R.id.imageButton));
        JsonObject taken = new JsonParser().parse(backend(iduser)).getAsJsonArray().get(0).getAsJsonObject();
        // The conference card is subscription type 1.
        assertEquals(1, taken.getAsJsonObject("idsubscriptionType").get("idsubscriptionType").getAsInt());
        // The new subscription has no isActive value, or only a JSON null one, until it is paid.
        assertFalse(taken.has("isActive") && !taken.get("isActive").isJsonNull());

        // Accepting on the same card a second time unsubscribes.
        assertEquals(OptionsTest.string(R.string.detail_planunsubscribe), accept(plans, CONFERENCE));
        assertTrue(OptionsTest.toast(R.string.unsubscribe_success));
        assertTrue(Host.waitFor(() -> OptionsTest.string(R.string.subscribe).equals(text(plans, CONFERENCE, R.id.imageButton))));
        // After unsubscribing, the backend lists no subscriptions.
        assertEquals("[]", backend(iduser));
    }

    @Test
    public void aPendingPlanShowsActiveOncePaid() throws Exception {
        Activity plans = plans(OptionsTest.settings());
        accept(plans, CONFERENCE);
        assertTrue(Host.waitFor(() -> OptionsTest.string(R.string.pending).equals(text(plans, CONFERENCE, R.id.active))));
        // Marks type 1 paid on the server; the card refresh that follows the recording
        // subscription then shows ACTIVO.
        PaidPlans.markPaid(Host.server, AccessData.getCurrentUser().iduser, 1);
        accept(plans, RECORDING_MONTH);
        assertTrue(Host.waitFor(() -> OptionsTest.string(R.string.pending).equals(text(plans, RECORDING_MONTH, R.id.active))));
        assertEquals("ACTIVO", text(plans, CONFERENCE, R.id.active));
    }

    @Test
    public void cardStatesAndGreyedRecordingPlans() throws Exception {
        MainActivity main = OptionsTest.settings();
        Activity plans = plans(main);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.txtfree).getVisibility());
        // The cost is shown with a leading space.
        assertEquals(" $49.00", text(plans, CONFERENCE, R.id.cost));
        assertEquals("", text(plans, CONFERENCE, R.id.active));
        // Without a paid conference plan, both recording cards are greyed, and tapping them only
        // shows their prerequisite toasts.
        assertTrue(greyed(plans, RECORDING_MONTH) && greyed(plans, RECORDING_DAY));
        card(plans, RECORDING_MONTH).performClick();
        assertEquals(OptionsTest.string(R.string.product_prerequisite), ShadowToast.getTextOfLatestToast());
        card(plans, RECORDING_DAY).performClick();
        assertEquals(OptionsTest.string(R.string.product_prerequisite_daily), ShadowToast.getTextOfLatestToast());

        // A pending recording plan does not turn recording on; paid ones do.
        long iduser = AccessData.getCurrentUser().iduser;
        PaidPlans.markPaid(Host.server, iduser, 1);
        // Subscribes to type 3, the monthly recording card, through the API, so it stays pending.
        Host.api("POST", "/user/" + iduser + "/subscriptions", AccessData.getCurrentUser().token, "idsubscriptionType=3");
        // Finishing and reopening the screen reloads the cards from the backend.
        plans.finish();
        Host.follow();
        plans = plans(main);
        assertEquals("ACTIVO", text(plans, CONFERENCE, R.id.active));
        assertEquals(OptionsTest.string(R.string.pending), text(plans, RECORDING_MONTH, R.id.active));
        // Once conference is paid, the monthly recording card is no longer greyed, but the daily
        // one still is.
        assertFalse(greyed(plans, RECORDING_MONTH));
        assertTrue(greyed(plans, RECORDING_DAY));
        // txtfree is hidden once a plan is paid.
        assertEquals(View.GONE, plans.findViewById(R.id.txtfree).getVisibility());
        assertFalse(AccessData.getCurrentUser().recording);

        PaidPlans.markPaid(Host.server, iduser, 3);
        plans.finish();
        Host.follow();
        plans(main);
        // Only after type 3 is paid and the screen is reopened does the user's recording flag turn
        // on.
        assertTrue(AccessData.getCurrentUser().recording);
    }
}
