/*
 * Robolectric tests drive the profile editor and the screens opened from the settings list when
 * signed in, or from LoginActivity's help list when signed out, checking views, toasts and what
 * reaches the stub backend. settings() and help() reach the two lists. open() taps a row by its
 * title and returns the screen that gets started. edit, field, submit and toast fill in forms and
 * wait for the outcome. The Host server is started before each test and stopped after it, and the
 * checks on reviews() and faultReports() count only what the current test sent.
 */
package com.lorbetix.conferencia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.ErrorActivity;
import com.lorbetix.conferencia.fragment.FaqActivity;
import com.lorbetix.conferencia.fragment.ReviewActivity;
import com.lorbetix.conferencia.fragment.TermsActivity;
import com.lorbetix.conferencia.model.User;
import com.ramotion.foldingcell.FoldingCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24-29: the profile and the screens the settings list (and the signed-out help list) opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OptionsTest {
    /**
     * settings registers this phone and password, and the profile tests reuse them to read the
     * backend's copy of the user through /user/token.
     */
    static final String PHONE = "5512345678", PASSWORD = "secret123";

    @Before
    public void start() throws Exception {
        Host.startServer();
    }

    @After
    public void stop() throws Exception {
        Host.stopServer();
    }

    /**
     * Assertions compare against the app's own resource strings, so a wording change in the
     * resources does not break them.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so a later follow or
     * getNextStartedActivity can still take it.
     */
    static boolean started() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** Signed in, the plans screen the first start opens closed, OptionFragment shown. */
    static MainActivity settings() throws Exception {
        Host.register(PHONE, "Ana Pérez", "ana@example.com", PASSWORD);
        MainActivity main = Host.signIn(PHONE, PASSWORD);
        // The first start after sign-in opens another screen. The test waits for it, follows into
        // it, finishes it and follows back, so MainActivity is on top before the settings tab is
        // tapped.
        assertTrue(Host.waitFor(OptionsTest::started));
        Host.follow();
        Host.top().finish();
        Host.follow();
        main.findViewById(R.id.navigation_settings).performClick();
        // Idling runs the tab switch so OptionFragment's views exist when the caller looks them
        // up.
        Host.idle();
        return main;
    }

    /** Signed out: LoginActivity's help list. */
    static Activity help() throws Exception {
        Host.launch();
        Activity login = Host.follow();
        // The terms dialog is accepted only when it is showing, so the help button is reachable
        // either way.
        Dialog terms = Host.dialog(login);
        if (terms != null) {
            terms.findViewById(R.id.accept_button).performClick();
        }
        login.findViewById(R.id.help_button).performClick();
        // Waits until the help list has rows, because open() searches only rows that are already
        // laid out.
        assertTrue(Host.waitFor(() -> login.findViewById(R.id.listview) != null
                && ((RecyclerView) login.findViewById(R.id.listview)).getChildCount() > 0));
        return login;
    }

    /** Taps the row of a settings list and returns the screen it opens. */
    static Activity open(Activity screen, int list, String title) throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(list);
        // The result is not asserted here; if no rows appear, nothing is clicked and the assert
        // below fails with the title as its message.
        Host.waitFor(() -> rows.getChildCount() > 0);
        // getChildCount counts only attached rows, so a row scrolled out of view would not be
        // found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(title)) {
                row.performClick();
            }
        }
        assertTrue(title, Host.waitFor(OptionsTest::started));
        // shareOffersTheAppLink relies on this returning null when the started intent is the share
        // chooser rather than an app screen.
        return Host.follow();
    }

    static boolean toast(int id) throws Exception {
        // Only the latest toast is compared, so a match that is followed by another toast does not
        // count.
        return Host.waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    static EditText edit(Activity screen, int id, String text) {
        EditText edit = (EditText) screen.findViewById(id);
        edit.setText(text);
        return edit;
    }

    static TextInputLayout field(Activity screen, int id, String text) {
        // The text is set through the layout's EditText and the layout is returned, because the
        // errors are asserted on the TextInputLayout.
        TextInputLayout field = (TextInputLayout) screen.findViewById(id);
        field.getEditText().setText(text);
        return field;
    }

    static void submit(Activity screen) {
        screen.findViewById(R.id.submitBtn).performClick();
        // Idling lets the work posted by the click run before the caller checks errors or toasts.
        Host.idle();
    }

    @Test
    public void profileIsEditedAndSaved() throws Exception {
        MainActivity main = settings();
        List<String> texts = Host.texts(main);
        // The phone is shown with a +52 prefix, so PHONE 5512345678 appears as +525512345678.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Ana Pérez", "+525512345678", "ana@example.com")));

        main.findViewById(R.id.imageButtonoption).performClick();
        // The edit button moves the pager to page 1, the editable page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPageroption)).getCurrentItem());
        edit(main, R.id.edit_nameoption, " Ana María ");
        edit(main, R.id.edit_emailoption, "Ana.M@Example.com");
        main.findViewById(R.id.imageSaveButtonoption).performClick();

        assertTrue(toast(R.string.saved));
        User user = AccessData.getCurrentUser();
        assertEquals("Ana María", user.userName);
        assertEquals("ana.m@example.com", user.email);
        // Signing in again returns the stored user, which proves the backend saved the edit as
        // well as AccessData.
        String backend = Host.body(Host.api("POST", "/user/token", null, "user=" + PHONE + "&password=" + PASSWORD));
        assertTrue(backend, backend.contains("\"Ana María\"") && backend.contains("\"ana.m@example.com\""));
    }

    @Test
    public void profileValidation() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.imageButtonoption).performClick();
        EditText name = edit(main, R.id.edit_nameoption, "");
        EditText email = edit(main, R.id.edit_emailoption, "ana@");
        main.findViewById(R.id.imageSaveButtonoption).performClick();
        // An empty name gives required_field, and "ana@" fails the email format check.
        assertEquals(string(R.string.required_field), String.valueOf(name.getError()));
        assertEquals(string(R.string.notemail), String.valueOf(email.getError()));

        edit(main, R.id.edit_nameoption, "Ana");
        email = edit(main, R.id.edit_emailoption, "");
        main.findViewById(R.id.imageSaveButtonoption).performClick();
        // An empty email reports required_field, not notemail.
        assertEquals(string(R.string.required_field), String.valueOf(email.getError()));
        // A refused save keeps the pager on the edit page and leaves the stored name as
        // registered.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPageroption)).getCurrentItem());
        assertEquals("Ana Pérez", AccessData.getCurrentUser().userName);
    }

    @Test
    public void profileSaveAnsweredAfterLeavingTheOptions() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.imageButtonoption).performClick();
        edit(main, R.id.edit_nameoption, "Ana María");
        main.findViewById(R.id.imageSaveButtonoption).performClick();
        // The backend takes the name; its answer waits on the main looper while the screen is left.
        long sent = System.currentTimeMillis() + 10000;
        // Polls the backend for up to 10 s until the name is stored, then leaves for the home tab
        // so the app's answer arrives after the options screen is gone.
        while (!Host.body(Host.api("POST", "/user/token", null, "user=" + PHONE + "&password=" + PASSWORD)).contains("Ana María")) {
            assertTrue(System.currentTimeMillis() < sent);
            Thread.sleep(20);
        }
        main.findViewById(R.id.navigation_home).performClick();
        main.getFragmentManager().executePendingTransactions();

        // A 500 ms window lets the pending answer be handled before checking that it did not make
        // the google_now view visible on the home tab.
        long answered = System.currentTimeMillis() + 500;
        Host.waitFor(() -> System.currentTimeMillis() > answered);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.google_now).getVisibility());
    }

    @Test
    public void termsAboutAndPrivacy() throws Exception {
        MainActivity main = settings();
        // Each entry holds a row title and the text expected on its screen; null marks "Acerca
        // de", which shows about_text instead of a WebView.
        String[][] pages = {{"Términos y Condiciones", string(R.string.termslong)},
                {"Aviso de Privacidad", string(R.string.privacy_text)}, {"Acerca de", null}};
        for (String[] page : pages) {
            Activity shown = open(main, R.id.listviewoption, page[0]);
            assertTrue(shown instanceof TermsActivity);
            assertEquals(page[0], ((AppCompatActivity) shown).getSupportActionBar().getTitle());
            if (page[1] != null) {
                WebView web = (WebView) shown.findViewById(R.id.text_view);
                // contains is used because the page data loaded into the WebView may wrap the
                // resource text.
                assertTrue(page[0], shadowOf(web).getLastLoadDataWithBaseURL().data.contains(page[1]));
            } else {
                assertEquals(string(R.string.acercade), ((TextView) shown.findViewById(R.id.about_text)).getText().toString());
            }
            // Finishing and following back returns to MainActivity, so the next open taps the same
            // list.
            shown.finish();
            Host.follow();
        }
    }

    @Test
    public void faqUnfoldsTheTappedQuestion() throws Exception {
        Activity faq = open(settings(), R.id.listviewoption, "Preguntas Frecuentes");
        assertTrue(faq instanceof FaqActivity);
        ListView list = (ListView) faq.findViewById(R.id.mainListView);
        // The FAQ list is expected to hold five questions.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 5));
        FoldingCell first = (FoldingCell) list.getChildAt(0);
        FoldingCell second = (FoldingCell) list.getChildAt(1);
        assertEquals("¿Cómo creo un grupo?", ((TextView) first.findViewById(R.id.question_two)).getText().toString());

        // Tapping the second cell unfolds it and shows its answer text.
        list.performItemClick(second, 1, 1);
        assertTrue(Host.waitFor(second::isUnfolded));
        assertTrue(Host.texts(faq).contains("Con Llamar tú marcas al número de la conferencia; con Llamar a todos el servicio marca a cada miembro del grupo."));

        list.performItemClick(first, 0, 0);
        // Tapping the first cell folds the second one, so at most one answer is open at a time.
        assertTrue(Host.waitFor(() -> first.isUnfolded() && !second.isUnfolded()));
    }

    @Test
    public void shareOffersTheAppLink() throws Exception {
        // The share row starts a chooser rather than an app screen, so open returns null, and the
        // chooser intent is still queued for getNextStartedActivity.
        assertNull(open(settings(), R.id.listviewoption, "Compartir"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(string(R.string.shareUrl), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void suggestionReachesTheBackend() throws Exception {
        Activity review = open(settings(), R.id.listviewoption, "Sugerencias");
        assertTrue(review instanceof ReviewActivity);
        // Signed in, the email field is hidden and the account's email is sent instead.
        assertNotEquals(View.VISIBLE, review.findViewById(R.id.EmailWrapper).getVisibility());
        field(review, R.id.CommentWrapper, "  Muy buena aplicación ");
        submit(review);

        assertTrue(toast(R.string.success));
        JsonObject sent = Host.server.reviews().get(0);
        assertEquals("ana@example.com", sent.get("customerEmail").getAsString());
        // The message arrives trimmed and followed by "/1-1".
        assertEquals("Muy buena aplicación/1-1", sent.get("message").getAsString());
    }

    @Test
    public void suggestionValidationSignedOut() throws Exception {
        Activity review = open(help(), R.id.listview, "Sugerencias");
        // "luis@example" has no domain ending and is refused with notemail.
        TextInputLayout email = field(review, R.id.EmailWrapper, "luis@example");
        TextInputLayout comment = field(review, R.id.CommentWrapper, "hola");
        assertEquals(View.VISIBLE, email.getVisibility());
        submit(review);
        assertEquals(string(R.string.notemail), String.valueOf(email.getError()));

        field(review, R.id.EmailWrapper, "luis@example.com");
        submit(review);
        // "hola" (4 characters) is refused as short and "holaaa" (6 characters) below is accepted,
        // so the minimum length is 5 or 6.
        assertEquals(string(R.string.message_is_short), String.valueOf(comment.getError()));
        // Once the email is valid, its error is cleared.
        assertTrue(TextUtils.isEmpty(email.getError()));

        field(review, R.id.CommentWrapper, "holaaa");
        submit(review);
        assertTrue(toast(R.string.success));
        assertEquals(1, Host.server.reviews().size());
        assertEquals("luis@example.com", Host.server.reviews().get(0).get("customerEmail").getAsString());
    }

    /** The causes offered; clicks the one with the given text. */
    static List<String> causes(Activity fault, String pick) throws Exception {
        RecyclerView list = (RecyclerView) fault.findViewById(R.id.offers_lst);
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0));
        List<String> causes = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView cause = (TextView) list.getChildAt(i).findViewById(R.id.radiobutton);
            causes.add(cause.getText().toString());
            if (cause.getText().toString().equals(pick)) {
                cause.performClick();
            }
        }
        Host.idle();
        return causes;
    }

    @Test
    public void faultReportReachesTheBackend() throws Exception {
        Activity fault = open(settings(), R.id.listviewoption, "Reportar Falla");
        assertTrue(fault instanceof ErrorActivity);
        assertNotEquals(View.VISIBLE, fault.findViewById(R.id.EmailWrapper).getVisibility());
        List<String> causes = causes(fault, "No escucho a los participantes");
        // Signed in, the cause about not being able to sign in is not offered.
        assertFalse(causes.toString(), causes.contains("La aplicación no me permite ingresar"));
        field(fault, R.id.CommentWrapper, "Se oye cortado");
        submit(fault);

        assertTrue(toast(R.string.success));
        JsonObject sent = Host.server.faultReports().get(0);
        assertEquals("ana@example.com", sent.get("customerEmail").getAsString());
        assertEquals("Se oye cortado/1-1", sent.get("message").getAsString());
        // "No escucho a los participantes" is sent as iderrorCause 2.
        assertEquals(2, sent.getAsJsonObject("iDErrorCause").get("iderrorCause").getAsInt());
    }

    @Test
    public void faultReportValidationSignedOut() throws Exception {
        Activity fault = open(help(), R.id.listview, "Reportar Falla");
        TextInputLayout failure = (TextInputLayout) fault.findViewById(R.id.FailWrapper);
        TextInputLayout email = field(fault, R.id.EmailWrapper, "luis@");
        TextInputLayout comment = field(fault, R.id.CommentWrapper, "hola");
        List<String> causes = causes(fault, null);
        // Signed out, the sign-in cause is offered.
        assertTrue(causes.toString(), causes.contains("La aplicación no me permite ingresar"));
        submit(fault);
        // With no cause picked, FailWrapper shows select_error and the bad email is not flagged
        // yet, so the cause is checked first.
        assertEquals(string(R.string.select_error), String.valueOf(failure.getError()));
        assertTrue(TextUtils.isEmpty(email.getError()));

        causes(fault, "Otro");
        submit(fault);
        // Once a cause is picked, the email check runs next.
        assertEquals(string(R.string.notemail), String.valueOf(email.getError()));

        field(fault, R.id.EmailWrapper, "luis@example.com");
        submit(fault);
        assertEquals(string(R.string.message_is_short), String.valueOf(comment.getError()));
        // None of the refused submits sent a report.
        assertTrue(Host.server.faultReports().isEmpty());

        // A short comment is refused only for the last cause.
        causes(fault, "La aplicación no me permite ingresar");
        submit(fault);
        assertTrue(toast(R.string.success));
        assertEquals("luis@example.com", Host.server.faultReports().get(0).get("customerEmail").getAsString());
        // The sign-in cause is sent as iderrorCause 6.
        assertEquals(6, Host.server.faultReports().get(0).getAsJsonObject("iDErrorCause").get("iderrorCause").getAsInt());
    }
}
