package com.syvavex.base.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpActivity_old extends BaseActivity {
    /**
     * Page constants are also the keys of boolean extras; a true extra selects its own address as
     * the start page.
     */
    public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";
    public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/bgrules.html";
    public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
    public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html";
    /**
     * Uses {lang}, so the replacement in onCreate fills the locale in. The privacy constant
     * instead uses %s and is filled by String.format in the link handler.
     */
    public static final String INTENT_PARAM_USE_TERMS_URL = "http://www.sitea.example/cgi-bin/termsandcond.plx?lang={lang}";
    public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.sitea.example/privacy2.html?lang=%s";

    public static final String INTENT_PARAM_USER_GAME_VARIATION_URL = "INTENT_PARAM_USER_GAME_VARIATION_URL";

    /**
     * Key of a string extra with a full address; only http and https values are loaded.
     */
    public static final String INTENT_PARAM_EXTERNAL_URL = "url";

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);

        String url = getIntent().getDataString();
        String webUrl = null;
        if (!TextUtils.isEmpty(url)) {
            Pattern p = Pattern.compile("syvavex.showweb://(.+)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                String candidate = m.group(1);
                String scheme = Uri.parse(candidate).getScheme();
                // Non-http(s) candidates are dropped, so the extras decide the page.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    webUrl = candidate;
                }
            }
        }

        Bundle bundle = getIntent().getExtras();
        if(!TextUtils.isEmpty(webUrl)){
            Log.i("Opening external url: " + webUrl);
            webview.loadUrl(webUrl);
        }else if(bundle.containsKey(INTENT_PARAM_EXTERNAL_URL)){
            String externalUrl = bundle.getString(INTENT_PARAM_EXTERNAL_URL);
            String externalScheme = externalUrl == null ? null : Uri.parse(externalUrl).getScheme();
            if ("http".equalsIgnoreCase(externalScheme) || "https".equalsIgnoreCase(externalScheme)) {
                Log.i("Opening external url: " + externalUrl);
                webview.loadUrl(externalUrl);
            }
        } else {
            // Each boolean extra is keyed by the URL it selects
            String startUrl = bundle.getBoolean(INTENT_PARAM_USE_TERMS_URL, false) ? INTENT_PARAM_USE_TERMS_URL :
                    bundle.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY, false) ? INTENT_PARAM_USE_PRIVACY_POLICY :
                            bundle.getBoolean(INTENT_PARAM_USE_RULES_URL, false) ? INTENT_PARAM_USE_RULES_URL :
                                    bundle.getBoolean(INTENT_PARAM_USE_HELP_URL, false) ? INTENT_PARAM_USE_HELP_URL :
                                            bundle.getBoolean(INTENT_PARAM_USE_HELP_SHORT_URL, false) ? INTENT_PARAM_USE_HELP_SHORT_URL :
                                                    bundle.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false) ? INTENT_PARAM_USE_TICKETS_URL :
                                                            "";
            // If no boolean extra was true, startUrl stays "" and the empty string is loaded.
            startUrl=startUrl.replace("{lang}", getString(R.string.locale));
            webview.loadUrl(startUrl);
        }
        // Returning true keeps the WebView from loading the link; false lets it load normally. The
        // checks run in order and the first match wins.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("contact_us.html")) {
                    // The event is recorded before the launch, so it is logged even if starting
                    // the activity throws.
                    logEvent("help_contact_us");
                    Intent i = new Intent(HelpActivity_old.this, ContactUsActivity.class);
                    startActivity(i);
                    return true;
                }

                if (url.contains("ladder.html")) {
                    HTTPClient client = HTTPClient.getInstance();
                    logEvent("help_ladder");
                    // Combines the Game singleton's game id with the HTTPClient user and session
                    // into an outside address opened through ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.sitea.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), client.getUser(), client.getSession())));
                    startActivity(i);
                    return true;
                }

                if (url.contains("forum.html")) {
                    HTTPClient client = HTTPClient.getInstance();
                    logEvent("help_forum");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.sitea.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), client.getUser(), client.getSession())));
                    startActivity(i);
                    return true;
                }

                // Matches only addresses ending with the name, then loads the replacement page in
                // this same WebView.
                if (url.endsWith("gtc99.html")) {
                    String newUrl = "https://www.sitec.example/cgi-bin/termsandcond.plx?lang="+getString(R.string.locale);
                    webview.loadUrl(newUrl);
                    return true;
                }

                if (url.contains("send_mail.html")) {
                    HTTPClient client = HTTPClient.getInstance();
                    // Without a logged-in user a message is shown; the link is still consumed by
                    // the return true below.
                    if (TextUtils.isEmpty(client.getUser())) {
                        MessageBox.show(HelpActivity_old.this, R.string.error, "You need to login before you can invite a friend.");
                    } else {
                        try {
                            String invite = InputStreamUtils.toString(getAssets().open("help/" + getString(R.string.locale) + "/refer_message.txt"));

                            // The braces are regex-escaped because replaceAll takes a pattern;
                            // each {user_login} token becomes the user name.
                            invite = invite.replaceAll("\\{user_login\\}", client.getUser());
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(invite));
                            i.setType("text/html");
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            MessageBox.show(HelpActivity_old.this, R.string.error, "No mail application found.");
                        } catch (Exception e) {
                            MessageBox.show(HelpActivity_old.this, R.string.error, "Cannot send mail.");
                        }

                    }
                    return true;
                }

                if (url.contains("privacy_policy.html")) {
                    logEvent("help_privacy_policy");
                    // String.format puts the locale into the %s of the privacy constant before
                    // opening it outside the app.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(INTENT_PARAM_USE_PRIVACY_POLICY, getString(R.string.locale))));
                    startActivity(i);
                    return true;
                }

                // Unmatched links are loaded by the WebView itself.
                return false;
            }
        });
    }

    /**
     * Only delegates to the superclass; onResume below does the same.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean isAuthorizationRequires() {
        return false;
    }

    public void cancelButtonClick(View target) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
