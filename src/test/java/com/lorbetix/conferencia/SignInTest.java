/*
 * Robolectric tests that drive LoginActivity and its fragments by clicks, typed text and editor
 * actions against a local HTTP server, which setUp starts before each test and tearDown stops
 * after it. The start helper launches the app, follows it to the log-in activity, waits for group
 * types and active countries to reach AccessData and accepts the terms dialog; the logIn helper
 * builds on it to reach the PIN screen. Results are read from the fragment in R.id.fragment_main,
 * EditText errors, toasts, the server's outbox of sent messages, AccessData's stored users,
 * AccountManager and the activity's result intent. Some tests stop the server mid-test to exercise
 * failure paths.
 */
package com.lorbetix.conferencia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.fragment.ConfigFragment;
import com.lorbetix.conferencia.fragment.ConfirmFragment;
import com.lorbetix.conferencia.fragment.ErrorActivity;
import com.lorbetix.conferencia.fragment.FaqActivity;
import com.lorbetix.conferencia.fragment.ForgetPassFragment;
import com.lorbetix.conferencia.fragment.ForgetPassTelcelFragment;
import com.lorbetix.conferencia.fragment.HelpOptionFragment;
import com.lorbetix.conferencia.fragment.LoginFragment;
import com.lorbetix.conferencia.fragment.LoginTelcelFragment;
import com.lorbetix.conferencia.fragment.RegisterFragment;
import com.lorbetix.conferencia.fragment.ReviewActivity;
import com.lorbetix.conferencia.fragment.TermsActivity;
import com.lorbetix.conferencia.fragment.UrlFragment;
import com.lorbetix.conferencia.fragment.UserFragment;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.Country;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in (JOBS A): LoginActivity and its fragments against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SignInTest {
    /**
     * Ten-digit national number; phone log-in screens are expected to store it as "+52" + PHONE,
     * while ConfigFragment stores "52" + PHONE with no plus sign.
     */
    private static final String PHONE = "5512345678";

    /**
     * Runs before each test, so every test, including those that stop the server part-way, begins
     * with Host.startServer having been called.
     */
    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    /**
     * Runs after each test whether it passed or failed. wrongPasswordShowsPlainTextMessage puts a
     * newly started StubServer into Host.server in its finally block, so Host.server refers to a
     * running server again by the time this runs.
     */
    @After
    public void tearDown() throws Exception {
        Host.stopServer();
    }

    /** A1: the first start asks for an account: LoginActivity with the log-in screen and the terms once. */
    @Test
    public void startShowsLogInAndTermsOnce() throws Exception {
        // On a first start the app is expected to open LoginActivity itself, so follow returns it
        // as the next started activity.
        Host.launch();
        Activity login = Host.follow();
        assertTrue(login instanceof LoginActivity);
        assertTrue(screen(login) instanceof LoginFragment);
        // The terms dialog is shown over the log-in screen only while the firstrun flag is unset.
        Dialog terms = Host.dialog(login);
        assertNotNull(terms);
        terms.findViewById(R.id.accept_button).performClick();
        Host.idle();
        assertNull(Host.dialog(login));
        // getBoolean defaults to true, so this fails both when accepting never wrote the key and
        // when it wrote true.
        assertFalse(login.getSharedPreferences("com.maldonel.conferencia.telcel", Context.MODE_PRIVATE)
                .getBoolean("firstrun", true));
        // Going to the registration screen and back rebuilds the log-in fragment; the null dialog
        // check below shows the terms are not offered again once firstrun is stored.
        login.findViewById(R.id.backRegister).performClick();
        Host.idle();
        login.findViewById(R.id.backRegisterLogin).performClick();
        Host.idle();
        assertTrue(screen(login) instanceof LoginFragment);
        assertNull(Host.dialog(login));
    }

    /** A2 and A3: phone and password, then the PIN from the SMS: the user is stored and the account added. */
    @Test
    public void logInThenConfirmPin() throws Exception {
        Activity login = logIn();
        // The pending user holds the number with the country code already added, e.g. "5512345678"
        // becomes "+525512345678".
        assertEquals("+52" + PHONE, AccessData.getUserTmp().getPhoneNumber());
        // Registering and logging in leave two messages; retrievedPinSmsConfirmsLogIn treats the
        // one at index 1 as the PIN SMS.
        assertEquals(2, Host.server.outbox().size());

        // lastPin reads the PIN the server sent to this number, so the test never hard-codes one.
        type(login, R.id.editTextPin, Host.lastPin(PHONE));
        login.findViewById(R.id.checkpinbutton).performClick();
        // Finishing the activity is the sign that confirmation went through; the assertion fails
        // if waitFor gives up first.
        assertTrue(Host.waitFor(login::isFinishing));
        User user = AccessData.getCurrentUser();
        assertTrue(user.isUser);
        assertEquals("+52" + PHONE, user.phoneNumber);
        // The temporary user is cleared once the current user is stored, so a second confirm
        // cannot reuse it.
        assertNull(AccessData.getUserTmp());
        // Uses the stored id and token on the groups endpoint; its result is not asserted here.
        Host.api("GET", "/user/" + user.iduser + "/groups", user.token, null);
        AccountManager accounts = AccountManager.get(login);
        Account[] added = accounts.getAccountsByType(login.getString(R.string.account_type));
        assertEquals(1, added.length);
        // The account is named by the user's e-mail, not by the phone number used to log in.
        assertEquals("ana@mail.mx", added[0].name);
        // The same token is kept as the account's "hooplaAuth" auth token.
        assertEquals(user.token, accounts.peekAuthToken(added[0], "hooplaAuth"));
        // getLongExtra defaults to 0, so a missing PARAM_USER_ID extra fails this unless the
        // user's id is also 0.
        assertEquals((long) user.iduser, shadowOf(login).getResultIntent().getLongExtra("PARAM_USER_ID", 0));
    }

    /** A3: the PIN SMS that Play services hands over confirms the log-in with nothing typed. */
    @Test
    public void retrievedPinSmsConfirmsLogIn() throws Exception {
        Activity login = logIn();
        // Index 1 of the outbox is the PIN SMS, taken before any retrieval is simulated.
        String pinSms = Host.server.outbox().get(1).text;
        // A message with the correct PIN in a different text leaves the button enabled and the
        // activity open, so confirmation depends on the SMS's full format, not only on its digits.
        Host.smsRetrieved("Conferencia\n" + Host.lastPin(PHONE));
        assertTrue(login.findViewById(R.id.checkpinbutton).isEnabled());
        assertFalse(login.isFinishing());

        // The exact text the server sent does confirm, with nothing typed into the PIN field.
        Host.smsRetrieved(pinSms);
        assertTrue(Host.waitFor(login::isFinishing));
        assertEquals("+52" + PHONE, AccessData.getCurrentUser().phoneNumber);
        assertEquals("ana@mail.mx", Host.account().name);
    }

    /** A2: each rule of the log-in form shows its message and sends nothing. */
    @Test
    public void logInValidation() throws Exception {
        // start accepts the terms first, so clicks reach the form and not the dialog.
        Activity login = start();
        login.findViewById(R.id.addContactSave).performClick();
        // An empty submit flags both fields at once: tendigits on the number and required_field on
        // the password.
        assertEquals(login.getString(R.string.tendigits), error(login, R.id.editTextNumber));
        assertEquals(login.getString(R.string.required_field), error(login, R.id.editText2));
        // "0012345678" has ten digits but is still refused with check_number, so the length check
        // alone does not pass a number.
        type(login, R.id.editTextNumber, "0012345678");
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        assertEquals(login.getString(R.string.check_number), error(login, R.id.editTextNumber));
        Host.idle();
        assertTrue(screen(login) instanceof LoginFragment);
        // The outbox only records messages the server sent, so empty means no SMS or mail went
        // out.
        assertTrue(Host.server.outbox().isEmpty());
    }

    /** A2: a wrong password shows the backend's message and stays on the form. */
    @Test
    public void wrongPasswordShowsBackendMessage() throws Exception {
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        Activity login = start();
        type(login, R.id.editTextNumber, PHONE);
        type(login, R.id.editText2, "abc999");
        login.findViewById(R.id.addContactSave).performClick();
        // waitFor polls until the server's refusal text appears among the activity's texts.
        assertTrue(Host.waitFor(() -> Host.texts(login).contains("Número o contraseña incorrectos")));
        assertTrue(screen(login) instanceof LoginFragment);
        // The save button is enabled again after the refusal, so the user can retry.
        assertTrue(login.findViewById(R.id.addContactSave).isEnabled());
        // A refused log-in stores no temporary user.
        assertNull(AccessData.getUserTmp());
    }

    /** A2: a refusal whose body is plain text, not HTML, shows that text; one with no body keeps the form. */
    @Test
    public void wrongPasswordShowsPlainTextMessage() throws Exception {
        Activity login = start();
        // The usual server is stopped so the plain HttpServer below can bind the same loopback
        // port.
        Host.server.stop();
        // A one-element array lets the handler lambda read a text that the test changes later.
        final String[] answer = {"Número o contraseña incorrectos"};
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Host.PORT), 0);
        // Every path answers 401 with the current text as a plain-text body, whatever was asked.
        plain.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            // For HttpServer a length of -1 means no body at all, used here when the text is
            // empty; writing zero bytes afterwards adds nothing.
            exchange.sendResponseHeaders(401, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            type(login, R.id.editTextNumber, PHONE);
            type(login, R.id.editText2, "abc999");
            login.findViewById(R.id.addContactSave).performClick();
            assertTrue(Host.waitFor(() -> Host.texts(login).contains("Número o contraseña incorrectos")
                    && login.findViewById(R.id.addContactSave).isEnabled()));
            // With an empty answer, the second try gets a 401 with no body; the form must come
            // back enabled and unchanged.
            answer[0] = "";
            login.findViewById(R.id.addContactSave).performClick();
            assertTrue(Host.waitFor(() -> login.findViewById(R.id.addContactSave).isEnabled()));
            assertTrue(screen(login) instanceof LoginFragment);
        } finally {
            // Stops at once, then a new StubServer takes the port so tearDown finds a running
            // server in Host.server.
            plain.stop(0);
            Host.server = StubServer.start(Host.PORT);
        }
    }

    /** A3: a wrong PIN keeps the PIN screen and signs nobody in. */
    @Test
    public void wrongPinKeepsScreen() throws Exception {
        Activity login = logIn();
        // Picks a PIN sure to differ from the sent one: "11111" unless that is the real PIN, then
        // "22222".
        type(login, R.id.editTextPin, Host.lastPin(PHONE).equals("11111") ? "22222" : "11111");
        login.findViewById(R.id.checkpinbutton).performClick();
        assertTrue(Host.waitFor(() -> Host.texts(login).contains("El PIN no es correcto")));
        assertTrue(login.findViewById(R.id.checkpinbutton).isEnabled());
        // A wrong PIN keeps ConfirmFragment and stores no current user.
        assertTrue(screen(login) instanceof ConfirmFragment);
        assertFalse(login.isFinishing());
        assertNull(AccessData.getCurrentUser());
    }

    /** A4: registering a new number: the form, the PIN, the user stored and the account added. */
    @Test
    public void register() throws Exception {
        Activity login = start();
        login.findViewById(R.id.backRegister).performClick();
        Host.idle();
        // The backRegister button opens UserFragment, the registration form.
        assertTrue(screen(login) instanceof UserFragment);
        type(login, R.id.editText1, "Beto");
        type(login, R.id.editText3, "beto@mail.mx");
        type(login, R.id.editTextNumber, PHONE);
        type(login, R.id.editText4, "abc123");
        type(login, R.id.editText5, "abc123");
        // Here editText4 is the password and editText5 its repetition; both must match.
        login.findViewById(R.id.registerSave).performClick();
        // After a valid form the registration PIN screen is RegisterFragment, not the
        // ConfirmFragment used for log-in.
        assertTrue(Host.waitFor(() -> screen(login) instanceof RegisterFragment));
        // The temporary user's type is expected true after registering.
        assertTrue(AccessData.getUserTmp().type);
        type(login, R.id.editTextPin, Host.lastPin(PHONE));
        login.findViewById(R.id.checkpinbutton).performClick();
        assertTrue(Host.waitFor(login::isFinishing));
        User user = AccessData.getCurrentUser();
        assertEquals("Beto", user.userName);
        assertNull(AccessData.getUserTmp());
        Account[] added = AccountManager.get(login).getAccountsByType(login.getString(R.string.account_type));
        assertEquals("beto@mail.mx", added[0].name);
        assertEquals(user.token, AccountManager.get(login).peekAuthToken(added[0], "hooplaAuth"));
        // Logging in to /user/token with the registered number and password checks the server kept
        // the new account, using a form-encoded body.
        Host.api("POST", "/user/token", null, "user=" + PHONE + "&password=abc123");
    }

    /** A4: each rule of the registration form shows its message and sends nothing. */
    @Test
    public void registerValidation() throws Exception {
        Activity login = start();
        login.findViewById(R.id.backRegister).performClick();
        Host.idle();
        // An empty registration submit flags name, e-mail, number and password together.
        login.findViewById(R.id.registerSave).performClick();
        assertEquals(login.getString(R.string.required_field), error(login, R.id.editText1));
        assertEquals(login.getString(R.string.required_field), error(login, R.id.editText3));
        assertEquals(login.getString(R.string.tendigits), error(login, R.id.editTextNumber));
        assertEquals(login.getString(R.string.pass_validation), error(login, R.id.editText4));
        // "beto@mail" has no dot after the "@" and fails notemail.
        type(login, R.id.editText3, "beto@mail");
        // "abcdef" fails pass_validation where "abc123" passes in register; "abcdeg" then fails
        // nomatch against it.
        type(login, R.id.editText4, "abcdef");
        type(login, R.id.editText5, "abcdeg");
        login.findViewById(R.id.registerSave).performClick();
        assertEquals(login.getString(R.string.notemail), error(login, R.id.editText3));
        assertEquals(login.getString(R.string.pass_validation), error(login, R.id.editText4));
        assertEquals(login.getString(R.string.nomatch), error(login, R.id.editText5));
        Host.idle();
        assertTrue(screen(login) instanceof UserFragment);
        assertTrue(Host.server.outbox().isEmpty());
    }

    /** A5: a forgotten password: the backend sends a new one by SMS and the log-in screen returns. */
    @Test
    public void forgottenPassword() throws Exception {
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        Activity login = start();
        // The forgetPass link opens ForgetPassFragment, which asks for the phone number.
        login.findViewById(R.id.forgetPass).performClick();
        Host.idle();
        assertTrue(screen(login) instanceof ForgetPassFragment);
        type(login, R.id.editText1, PHONE);
        login.findViewById(R.id.recoverPass).performClick();
        assertTrue(Host.waitFor(() -> screen(login) instanceof LoginFragment));
        assertEquals(login.getString(R.string.instrucctions_sms), ShadowToast.getTextOfLatestToast());
        // The newest outbox entry is the SMS with the new password.
        String sms = Host.server.outbox().get(Host.server.outbox().size() - 1).text;
        // The greedy "^.* " removes everything up to the last space, leaving the last word, e.g.
        // "Tu nueva clave es xyz789" gives "xyz789".
        String password = sms.replaceAll("^.* ", "");
        // Logging in with the extracted word proves the server changed the password.
        Host.api("POST", "/user/token", null, "user=" + PHONE + "&password=" + password);
    }

    /** A5: a number that cannot be read asks to be checked and sends nothing. */
    @Test
    public void forgottenPasswordUnreadableNumber() throws Exception {
        Activity login = start();
        login.findViewById(R.id.forgetPass).performClick();
        Host.idle();
        // "1" cannot be read as a number, so check_number shows and no request goes out.
        type(login, R.id.editText1, "1");
        login.findViewById(R.id.recoverPass).performClick();
        assertEquals(login.getString(R.string.check_number), error(login, R.id.editText1));
        Host.idle();
        assertTrue(screen(login) instanceof ForgetPassFragment);
        assertTrue(Host.server.outbox().isEmpty());
    }

    /** A5, A7: the user goes back before the backend answers a forgotten password: its message still shows. */
    @Test
    public void forgottenPasswordAnsweredAfterBack() throws Exception {
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        LoginActivity login = (LoginActivity) start();
        login.findViewById(R.id.forgetPass).performClick();
        Host.idle();
        type(login, R.id.editText1, PHONE);
        ((EditText) login.findViewById(R.id.editText1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The fragment is popped before the answer arrives, yet its toast must still show.
        backBeforeAnswer(login);
        assertEquals(login.getString(R.string.instrucctions_sms), ShadowToast.getTextOfLatestToast());
        // The e-mail recovery is tried twice: first by the Done action, then by the button.
        for (int i = 0; i < 2; i++) {
            login.showFragmentWithBackStack(new ForgetPassTelcelFragment(), 1);
            Host.idle();
            type(login, R.id.editText1, "ana@mail.mx");
            if (i == 0) {
                ((EditText) login.findViewById(R.id.editText1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            } else {
                login.findViewById(R.id.addContactSave).performClick();
            }
            backBeforeAnswer(login);
            assertEquals(login.getString(R.string.instrucctionsmail), ShadowToast.getTextOfLatestToast());
        }
        // After every pop the back stack ends on the log-in fragment.
        assertTrue(screen(login) instanceof LoginFragment);
    }

    /** A7: with no network the PIN screen returns to the log-in and the phone log-in keeps its form. */
    @Test
    public void networkFailureKeepsScreens() throws Exception {
        // The cast is needed for showFragmentWithBackStack and progressBar, which Activity lacks.
        LoginActivity login = (LoginActivity) logIn();
        // UrlFragment confirms the pending log-in from logIn; the server is stopped only after the
        // PIN is typed.
        login.showFragmentWithBackStack(new UrlFragment(), 1);
        Host.idle();
        type(login, R.id.editTextPin, Host.lastPin(PHONE));
        Host.server.stop();
        login.findViewById(R.id.checkpinbutton).performClick();
        // A failed PIN confirm goes back to the log-in fragment instead of staying.
        assertTrue(Host.waitFor(() -> screen(login) instanceof LoginFragment));
        login.showFragmentWithBackStack(new LoginTelcelFragment(), 1);
        // The country spinner must have a selection before submit, otherwise the screen sends
        // nothing, as noCountriesSendsNothing shows.
        assertTrue(Host.waitFor(() -> ((Spinner) login.findViewById(R.id.spinnerCountry)).getSelectedItem() != null));
        type(login, R.id.editTextNumber, "52" + PHONE);
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        // The progress bar is visible right after the click and hidden again once the request
        // fails.
        assertEquals(View.VISIBLE, login.progressBar.getVisibility());
        assertTrue(Host.waitFor(() -> login.progressBar.getVisibility() == View.INVISIBLE));
        ((EditText) login.findViewById(R.id.editText2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, login.progressBar.getVisibility());
        assertTrue(Host.waitFor(() -> login.progressBar.getVisibility() == View.INVISIBLE));
        assertTrue(screen(login) instanceof LoginTelcelFragment);
    }

    /** A7: with no country stored and none downloaded, the e-mail and phone log-in screens send nothing. */
    @Test
    public void noCountriesSendsNothing() throws Exception {
        LoginActivity login = (LoginActivity) start();
        // Removing every stored country and stopping the server leaves ConfigFragment nothing to
        // download.
        new Delete().from(Country.class).execute();
        Host.server.stop();
        login.showFragmentWithBackStack(new ConfigFragment(), 1);
        Host.idle();
        type(login, R.id.editText1, "ana@mail.mx");
        type(login, R.id.editTextNumber, PHONE);
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        // Enter on the password field is tried as well as the button; neither may start a request.
        login.findViewById(R.id.editText2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Checked straight after both attempts: the progress bar never became visible.
        assertEquals(View.INVISIBLE, login.progressBar.getVisibility());
        login.showFragmentWithBackStack(new LoginTelcelFragment(), 1);
        Host.idle();
        type(login, R.id.editTextNumber, "52" + PHONE);
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        assertEquals(View.INVISIBLE, login.progressBar.getVisibility());
        // LoginTelcelFragment without countries shows the tryAgain toast instead of sending.
        assertEquals(login.getString(R.string.tryAgain), ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertTrue(screen(login) instanceof LoginTelcelFragment);
    }

    /** A6: each entry of the help list opens its screen, or the share chooser. */
    @Test
    public void helpOpensEachScreen() throws Exception {
        Activity login = start();
        login.findViewById(R.id.help_button).performClick();
        Host.idle();
        assertTrue(screen(login) instanceof HelpOptionFragment);
        RecyclerView list = (RecyclerView) login.findViewById(R.id.listview);
        // One expected target per list entry: null marks the share chooser, and three entries open
        // TermsActivity.
        Class<?>[] screens = {null, ReviewActivity.class, ErrorActivity.class, FaqActivity.class,
                TermsActivity.class, TermsActivity.class, TermsActivity.class};
        assertEquals(screens.length, list.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // waitFor peeks, so the started activity stays queued for the step below.
            assertTrue(Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            if (screens[i] == null) {
                // getNextStartedActivity consumes the chooser so the next entry's wait sees only
                // its own start.
                Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                // The shared text is inside the chooser's EXTRA_INTENT, not on the chooser itself.
                assertEquals(login.getString(R.string.shareUrl), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                        .getStringExtra(Intent.EXTRA_TEXT));
                continue;
            }
            Activity shown = Host.follow();
            assertEquals(screens[i], shown.getClass());
            // Each opened screen is finished and followed so the next click starts from the log-in
            // activity again.
            shown.finish();
            Host.follow();
        }
    }

    /** A7: LoginTelcelFragment logs in with the number as typed after the country's "+". */
    @Test
    public void loginTelcelScreen() throws Exception {
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        LoginActivity login = (LoginActivity) start();
        login.showFragmentWithBackStack(new LoginTelcelFragment(), 1);
        Host.idle();
        // The number is typed with its country code, "52" followed by the ten digits.
        type(login, R.id.editTextNumber, "52" + PHONE);
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        assertTrue(Host.waitFor(() -> screen(login) instanceof ConfirmFragment));
        // The pending user's number gets a "+" in front, matching the phone log-in screen.
        assertEquals("+52" + PHONE, AccessData.getUserTmp().getPhoneNumber());
        assertEquals(2, Host.server.outbox().size());
    }

    /** A7: ForgetPassTelcelFragment asks for a new password by mail. */
    @Test
    public void forgetPassTelcelScreen() throws Exception {
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        LoginActivity login = (LoginActivity) start();
        login.showFragmentWithBackStack(new ForgetPassTelcelFragment(), 1);
        Host.idle();
        type(login, R.id.editText1, "ana@mail.mx");
        ((EditText) login.findViewById(R.id.editText1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Host.waitFor(() -> screen(login) instanceof LoginFragment));
        assertEquals(login.getString(R.string.instrucctionsmail), ShadowToast.getTextOfLatestToast());
        // The last outbox entry goes to the typed e-mail, not to the phone.
        assertEquals("ana@mail.mx", Host.server.outbox().get(Host.server.outbox().size() - 1).to);
    }

    /** A7: UrlFragment confirms the pending log-in with confirmloginapp. */
    @Test
    public void urlScreen() throws Exception {
        LoginActivity login = (LoginActivity) logIn();
        login.showFragmentWithBackStack(new UrlFragment(), 1);
        Host.idle();
        type(login, R.id.editTextPin, Host.lastPin(PHONE));
        login.findViewById(R.id.checkpinbutton).performClick();
        assertTrue(Host.waitFor(login::isFinishing));
        assertNull(AccessData.getUserTmp());
        // The stored id and token are used on the groups endpoint, with no result asserted.
        Host.api("GET", "/user/" + AccessData.getCurrentUser().iduser + "/groups", AccessData.getCurrentUser().token, null);
    }

    /** A7: ConfigFragment logs in by email, with the countries it downloads when none are stored. */
    @Test
    public void configScreen() throws Exception {
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        LoginActivity login = (LoginActivity) start();
        // Deleting the stored countries makes ConfigFragment download them from the server.
        new Delete().from(Country.class).execute();
        login.showFragmentWithBackStack(new ConfigFragment(), 1);
        Host.idle();
        Spinner countries = (Spinner) login.findViewById(R.id.spinnerCountry);
        // The server's country list is expected to hold three entries.
        assertTrue(Host.waitFor(() -> countries.getCount() == 3));
        for (int i = 0; i < countries.getCount(); i++) {
            // The entry with area code "52" is selected; if several matched, the last one would
            // win.
            if (((Country) countries.getItemAtPosition(i)).areaCode.equals("52")) {
                countries.setSelection(i);
            }
        }
        type(login, R.id.editText1, "ana@mail.mx");
        type(login, R.id.editTextNumber, PHONE);
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        assertTrue(Host.waitFor(() -> screen(login) instanceof ConfirmFragment));
        // Unlike the phone screens, the stored number here has no "+", e.g. "525512345678".
        assertEquals("52" + PHONE, AccessData.getUserTmp().getPhoneNumber());
        assertEquals(2, Host.server.outbox().size());
    }

    /** A registered user logs in with phone and password and reaches the PIN screen. */
    private static Activity logIn() throws Exception {
        // Registers first so the log-in that follows has an account to find.
        Host.register(PHONE, "Ana", "ana@mail.mx", "abc123");
        Activity login = start();
        type(login, R.id.editTextNumber, PHONE);
        type(login, R.id.editText2, "abc123");
        login.findViewById(R.id.addContactSave).performClick();
        // Returns only after ConfirmFragment is shown, so callers start on the PIN screen.
        assertTrue(Host.waitFor(() -> screen(login) instanceof ConfirmFragment));
        return login;
    }

    /** Back at once after a request, then the backend's answer. */
    private static void backBeforeAnswer(Activity activity) throws Exception {
        // Counted before going back, so only a toast shown after the pop satisfies the wait.
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        // Runs the pop now, so the fragment is gone before the server's answer is handled.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts));
    }

    /**
     * Assumes a first run: the terms dialog must be showing or the click below throws.
     */
    private static Activity start() throws Exception {
        Host.launch();
        Activity login = Host.follow();
        // The result of this wait is not asserted, so start carries on if it times out.
        Host.waitFor(() -> !AccessData.getAllGroupTypes().isEmpty() && !AccessData.getActiveCountries().isEmpty());
        // The terms are accepted only after the data above is stored.
        Host.dialog(login).findViewById(R.id.accept_button).performClick();
        Host.idle();
        return login;
    }

    /**
     * The fragment in the main container is what the tests treat as the current screen.
     */
    private static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static void type(Activity activity, int id, String text) {
        Host.type((EditText) activity.findViewById(id), text);
    }

    /**
     * Converts the error to a String so assertEquals can compare it with getString; null means no
     * error is set.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
