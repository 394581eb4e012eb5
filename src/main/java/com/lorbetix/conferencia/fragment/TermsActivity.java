/*
 * Shows one of three fixed texts, chosen by a string extra on the launching intent: an about text
 * in a TextView, a privacy notice, or, for any other value, the terms. The privacy notice and the
 * terms are both shown as styled HTML in a WebView. onCreate reads the option once and uses it
 * three times: to pick the layout, to title the action bar and, in a second switch, to pick and
 * load the content. The two switches must therefore agree on which options get the WebView layout.
 * Both HTML pages wrap string resources in one stylesheet that numbers nested lists. Tapped links,
 * except asset URLs, open in another app through an ACTION_VIEW intent instead of inside the
 * WebView.
 */
package com.lorbetix.conferencia.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorbetix.conferencia.R;

/**
 * All work happens in onCreate, and the content comes from the intent extra each time, not from
 * saved state. A recreated activity, for example after rotation, therefore rebuilds the same page
 * from scratch. onResume adds nothing.
 */
public class TermsActivity extends AppCompatActivity {
    private final String developerUrl = "http://developer.android.com";
    /**
     * Key of the string extra that selects the content. The value is compared literally with
     * "Acerca de" and "Aviso de Privacidad", and any other string shows the terms. The same value
     * is also shown as the action bar title, so callers pass a display label here, not a code.
     */
    public static String optionExtra = "OPTION";
    /**
     * The option read from the intent. It stays null when the intent has no extra under
     * optionExtra, and both switches and the title read it.
     */
    private String option;
    /**
     * The WebView with id text_view from whichever layout was set. Only the terms and privacy
     * branches load content into it.
     */
    private WebView webView;

    /**
     * setContentView has to run before any findViewById, which is why the layout switch comes
     * first. The link handler is attached to the WebView before any HTML is loaded, so links in
     * the first page shown already go through it. Only after that does the second switch fill in
     * the text for the chosen option.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras at all, so the bundle is
        // checked before containsKey. A missing key leaves option at its null default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(optionExtra)) {
            option = bundle.getString(optionExtra);
        }

        // A switch on a String compares with equals and is case-sensitive. Only the exact text
        // "Acerca de" gets the about layout; "acerca de" or "Aviso de Privacidad" both get the
        // terms layout. That terms layout must hold the WebView the second switch loads into,
        // because the privacy and default branches use webView without a null check.
        switch (option) {
            case "Acerca de":
                setContentView(R.layout.activity_about);
                break;
            default:
                setContentView(R.layout.activity_terms);
                break;
        }
        // The title is the raw option string. A caller that sends "Aviso de Privacidad" sees
        // exactly that text in the action bar, with no lookup or translation.
        getSupportActionBar().setTitle(option);
        findViewById(R.id.accept_button);


        // findViewById returns null when the current layout has no view with this id. The check
        // below then skips attaching the link handler. The cast assumes that any view with this id
        // is a WebView.
        webView = (WebView)findViewById(R.id.text_view);
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    // Returning false lets the WebView load the URL itself, so links whose text
                    // contains "android_asset" anywhere stay inside the page. Every other URL is
                    // handed off below.
                    if(urlNewString.contains("android_asset")) return false;
                    String url = urlNewString;
                    if(Uri.parse(urlNewString).getScheme() == null && !urlNewString.contains("@")){
                        url = "https://" + urlNewString ;
                    }

                    // Uses the possibly prefixed url, not urlNewString, so a bare host name opens
                    // as an https address in the external viewer; a link with a scheme (tel:,
                    // mailto:) goes as it is to its handler.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Returning true tells the WebView that the navigation was handled, so the
                    // page keeps showing the loaded text while the other app opens the link.
                    return true;
                }
            });
            webView.setVerticalScrollBarEnabled(true);
        }


        // The default label is written first, but Java matches case labels regardless of their
        // position. The default body runs only when option equals neither "Aviso de Privacidad"
        // nor "Acerca de". Each branch ends in break, so exactly one body runs.
        switch (option) {
            // The stylesheet numbers list items with CSS counters. Each list resets its counter to
            // 1, and its first item's marker adds 0 while later items add 1, giving 1, 2, 3.
            // Deeper lists print the outer counters as a prefix. For example, a #l2 list inside
            // the third #l1 item shows "3.1 " and "3.2 ", and a #l4 list inside that shows "3.2.1
            // ". Which counter a list id resets and prints decides its depth, so renumbering ids
            // means changing these rules too.
            default:
                // The three resources are joined in order with no separator before formatting, so
                // they form one HTML body. Markup may start in one part and end in the next, but
                // all three parts are always needed together.
                String termsValue = getString(R.string.termslong) + getString(R.string.termslong_two) +
                        getString(R.string.termslong_three);
                // String.format treats every '%' in the template as a format specifier. Adding a
                // CSS value with a percent sign therefore needs "%%", while a '%' inside
                // termsValue is safe because it is passed as an argument. loadDataWithBaseURL
                // takes the markup as given, so the '#' in the id selectors needs no escaping, as
                // it would with loadData. The page has no base URL.
                webView.loadDataWithBaseURL(null,
                        String.format("<html><head><style type=\"text/css\">body{color: #000; background-color: #fff;word-spacing:-2px;text-align:justify;}" +
                                ".s1 { color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: none; font-size: 12pt; }\n" +
                                " .h1, h1 {text-align:justify;word-spacing:-2px;display:inline; color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: underline; font-size: 12pt; }\n" +
                                " .s2 { display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: none; font-size: 11pt; }\n" +
                                " .p, p { text-align:justify;word-spacing:-2px;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: none; font-size: 11pt; margin:0pt; }\n" +
                                " h2 {text-align:justify;word-spacing:-2px; display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: none; font-size: 11pt; }\n" +
                                " a { color: #0562C1; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: underline; font-size: 11pt; }\n" +
                                " .s4 { display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: none; font-size: 12pt; }\n" +
                                " .s5 { display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: none; font-size: 11pt; }\n" +
                                " .s7 {display:inline; color: black; font-family:Calibri, sans-serif; font-style: italic; font-weight: normal; text-decoration: none; font-size: 11pt; }\n" +
                                " li {display: block; }\n" +
                                " #l1 {padding-left: 0pt;counter-reset: c1 1; }\n" +
                                " #l1> li:before {counter-increment: c1; content: counter(c1, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l1> li:first-child:before {counter-increment: c1 0;  }\n" +
                                " #l2 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l2> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l2> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l3 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l3> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l3> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l4 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l4> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l4> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l5 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l5> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l5> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l6 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l6> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l6> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l7 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l7> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l7> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l8 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l8> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l8> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l9 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l9> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l9> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l10 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l10> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l10> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l11 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l11> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l11> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l12 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l12> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l12> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l13 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l13> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l13> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l14 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l14> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l14> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l15 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l15> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l15> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l16 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l16> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l16> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l17 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l17> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l17> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l18 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l18> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l18> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l19 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l19> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l19> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l20 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l20> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l20> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l21 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l21> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l21> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l22 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l22> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l22> li:first-child:before {counter-increment: c2 0;  }" +
                                "</style></head><body>%s</body></html>", termsValue), "text/html", "utf-8", null);
                // Without this break, control would fall through into the privacy case and reload
                // the WebView with the privacy text, replacing the terms.
                break;

            // Reached only on the exact string "Aviso de Privacidad". The first switch sent this
            // option to the terms layout, which is where its WebView comes from.
            case "Aviso de Privacidad":
                // The stylesheet here is a second copy of the one in the default branch. A change
                // to fonts, colours or list numbering must be made in both, or the terms and the
                // privacy notice will look different. The body is the single privacy_text
                // resource, inserted through the same "%s" slot, and the same '%' rule applies.
                webView.loadDataWithBaseURL(null,
                        String.format("<html><head><style type=\"text/css\">body{color: #000; background-color: #fff;word-spacing:-2px;text-align:justify;}" +
                                ".s1 { color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: none; font-size: 12pt; }\n" +
                                " .h1, h1 {text-align:justify;word-spacing:-2px;display:inline; color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: underline; font-size: 12pt; }\n" +
                                " .s2 { display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: none; font-size: 11pt; }\n" +
                                " .p, p { text-align:justify;word-spacing:-2px;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: none; font-size: 11pt; margin:0pt; }\n" +
                                " h2 {text-align:justify;word-spacing:-2px; display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: none; font-size: 11pt; }\n" +
                                " a { color: #0562C1; font-family:Calibri, sans-serif; font-style: normal; font-weight: normal; text-decoration: underline; font-size: 11pt; }\n" +
                                " .s4 { display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: none; font-size: 12pt; }\n" +
                                " .s5 { display:inline;color: black; font-family:Calibri, sans-serif; font-style: normal; font-weight: bold; text-decoration: none; font-size: 11pt; }\n" +
                                " .s7 {display:inline; color: black; font-family:Calibri, sans-serif; font-style: italic; font-weight: normal; text-decoration: none; font-size: 11pt; }\n" +
                                " li {display: block; }\n" +
                                " #l1 {padding-left: 0pt;counter-reset: c1 1; }\n" +
                                " #l1> li:before {counter-increment: c1; content: counter(c1, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l1> li:first-child:before {counter-increment: c1 0;  }\n" +
                                " #l2 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l2> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l2> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l3 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l3> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l3> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l4 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l4> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l4> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l5 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l5> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l5> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l6 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l6> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l6> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l7 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l7> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l7> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l8 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l8> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l8> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l9 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l9> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l9> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l10 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l10> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l10> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l11 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l11> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l11> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l12 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l12> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l12> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l13 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l13> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l13> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l14 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l14> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l14> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l15 {padding-left: 0pt;counter-reset: c4 1; }\n" +
                                " #l15> li:before {counter-increment: c4; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\".\"counter(c4, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: underline; }\n" +
                                " #l15> li:first-child:before {counter-increment: c4 0;  }\n" +
                                " #l16 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l16> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l16> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l17 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l17> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l17> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l18 {padding-left: 0pt;counter-reset: c3 1; }\n" +
                                " #l18> li:before {counter-increment: c3; content: counter(c1, decimal)\".\"counter(c2, decimal)\".\"counter(c3, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l18> li:first-child:before {counter-increment: c3 0;  }\n" +
                                " #l19 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l19> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l19> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l20 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l20> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l20> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l21 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l21> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l21> li:first-child:before {counter-increment: c2 0;  }\n" +
                                " #l22 {padding-left: 0pt;counter-reset: c2 1; }\n" +
                                " #l22> li:before {counter-increment: c2; content: counter(c1, decimal)\".\"counter(c2, decimal)\" \"; color: black; font-style: normal; font-weight: normal; text-decoration: none; }\n" +
                                " #l22> li:first-child:before {counter-increment: c2 0;  }" +
                                "</style></head><body>%s</body></html>", getString(R.string.privacy_text)), "text/html", "utf-8", null);
                // Without this break, control would fall into the about case, which looks up
                // about_text in the terms layout, where findViewById may find nothing.
                break;

            // Only this option chose the about layout in the first switch, so about_text is looked
            // up in that layout.
            case "Acerca de":
                TextView aboutText = (TextView)findViewById(R.id.about_text);
                // getString returns the resource as a plain String, so any styling spans in the
                // resource are dropped and the text shows unformatted. Links in it are not routed
                // through the WebView handler above.
                aboutText.setText(getString(R.string.acercade));
                break;
        }
    }

    /**
     * Only forwards to the superclass; nothing is reloaded when the activity comes back to the
     * front, so the text loaded in onCreate stays as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Declares no methods, so implementing it puts no requirements on a class, and nothing in this
     * activity calls through it.
     */
    public interface OnFragmentInteractionListener {

    }
}
