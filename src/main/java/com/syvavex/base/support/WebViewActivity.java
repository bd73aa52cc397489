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

public class WebViewActivity extends BaseActivity {
    /**
     * Each page constant does double duty: it is the key of a boolean extra and the address loaded
     * when that extra is true.
     */
    public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
    public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html";
    /**
     * Uses a %s placeholder, unlike the asset pages' {lang}; the privacy link handler fills it
     * with String.format.
     */
    public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.siteb.example/privacy2.html?lang=%s";
    public static final String INTENT_PARAM_USE_TERMS_URL = "https://siteb.example/wp/terms.html?lang=%s";

    /**
     * Key of a string extra that holds a full address; only http and https values are loaded.
     */
    public static final String INTENT_PARAM_EXTERNAL_URL = "url";

    public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";
    public static final String INTENT_PARAM_USE_START_PLAY_URL = "file:///android_asset/help/{lang}/how_to_play.html";
    public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/rules.html";
    public static final String INTENT_PARAM_USE_STRATEGIES_URL = "file:///android_asset/help/{lang}/strategies.html";

    /**
     * These link constants also act as boolean extra keys; they contain no {lang}, so the locale
     * replacement leaves them unchanged.
     */
    public static final String LINK_HOW_TO_USE_MAHJONG = "http://sited.example/mahjong_app.shtml";
    public static final String LINK_MAHJONG_VARIATIONS = "http://sited.example/majong_variations.shtml";
    public static final String LINK_BOTS_ALGORITHM = "http://sited.example/mahjong_bots_ai_algorithm.shtml";


    /**
     * Set in onCreate and used afterwards by the link handler and by onBackPressed.
     */
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);

        // getDataString is null when the intent carries no data; TextUtils.isEmpty covers both
        // null and "".
        String url = getIntent().getDataString();
        String webUrl = null;
        if (!TextUtils.isEmpty(url)) {
            Pattern p = Pattern.compile("syvavex.showweb://(.+)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                String candidate = m.group(1);
                String scheme = Uri.parse(candidate).getScheme();
                // Any other scheme, or none, leaves webUrl null, so the extras below decide the
                // page instead.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    webUrl = candidate;
                }
            }
        }

        // getExtras returns null for an intent without extras; an empty Bundle makes the lookups
        // below return their defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!TextUtils.isEmpty(webUrl)) {
            Log.i("Opening external url: " + webUrl);
            webview.loadUrl(webUrl);
        } else if (bundle.containsKey(INTENT_PARAM_EXTERNAL_URL)) {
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
                            bundle.getBoolean(INTENT_PARAM_USE_START_PLAY_URL, false) ? INTENT_PARAM_USE_START_PLAY_URL :
                                    bundle.getBoolean(INTENT_PARAM_USE_RULES_URL, false) ? INTENT_PARAM_USE_RULES_URL :
                                            bundle.getBoolean(INTENT_PARAM_USE_STRATEGIES_URL, false) ? INTENT_PARAM_USE_STRATEGIES_URL :
                                                    bundle.getBoolean(INTENT_PARAM_USE_HELP_URL, false) ? INTENT_PARAM_USE_HELP_URL :
                                                            bundle.getBoolean(INTENT_PARAM_USE_HELP_SHORT_URL, false) ? INTENT_PARAM_USE_HELP_SHORT_URL :
                                                                    bundle.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false) ? INTENT_PARAM_USE_TICKETS_URL :
                                                                            bundle.getBoolean(LINK_HOW_TO_USE_MAHJONG, false) ? LINK_HOW_TO_USE_MAHJONG :
                                                                                    bundle.getBoolean(LINK_MAHJONG_VARIATIONS, false) ? handleMajongVariationsURL() :
                                                                                            bundle.getBoolean(LINK_BOTS_ALGORITHM, false) ? LINK_BOTS_ALGORITHM :
                                                                                                    "";
            // For locale "en", {lang} becomes "en" in the asset path. If no boolean extra was
            // true, startUrl is "" and that empty string is what gets loaded.
            startUrl = startUrl.replace("{lang}", getString(R.string.locale));
            webview.loadUrl(startUrl);
        }
        // Installed after the first load, so it only sees links followed from the shown page.
        // Returning true means the link was handled here and the WebView will not load it; false
        // lets the WebView load it.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The checks use substring tests and run in order, so the first name found
                // anywhere in the address, query included, decides the action.
                if (url.contains("contact_us.html")) {
                    Intent i = new Intent(WebViewActivity.this, ContactUsActivity.class);
                    startActivity(i);
                    return true;
                }

                if (url.contains("ladder.html")) {
                    HTTPClient client = HTTPClient.getInstance();
                    // Builds an outside address from the Game singleton's game id and the
                    // HTTPClient user and session, then hands it to whatever app handles
                    // ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.sitec.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), client.getUser(), client.getSession())));
                    startActivity(i);
                    return true;
                }

                if (url.contains("forum.html")) {
                    HTTPClient client = HTTPClient.getInstance();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.sitec.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), client.getUser(), client.getSession())));
                    startActivity(i);
                    return true;
                }

                // endsWith, not contains, so a query or fragment after the name stops the match.
                // The replacement page loads inside this same WebView.
                if (url.endsWith("gtc99.html")) {
                    String newUrl = "https://www.sitec.example/cgi-bin/termsandcond.plx?lang=" + getString(R.string.locale);
                    webview.loadUrl(newUrl);
                    return true;
                }

                if (url.contains("send_mail.html")) {
                    HTTPClient client = HTTPClient.getInstance();
                    // Without a logged-in user only a message is shown, but the method still
                    // returns true, so the link is consumed.
                    if (TextUtils.isEmpty(client.getUser())) {
                        MessageBox.show(WebViewActivity.this, R.string.error, "You need to login before you can invite a friend.");
                    } else {
                        try {
                            // Reads the locale's invite text from assets. A missing file throws an
                            // IOException, which the generic catch below reports.
                            String invite = InputStreamUtils.toString(getAssets().open("help/" + getString(R.string.locale) + "/refer_message.txt"));

                            // The braces are escaped because replaceAll treats its first argument
                            // as a regular expression; every {user_login} token is replaced.
                            invite = invite.replaceAll("\\{user_login\\}", client.getUser());
                            Intent i = new Intent(Intent.ACTION_SEND);
                            // Html.fromHtml turns the asset's markup into styled text for the
                            // share intent.
                            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(invite));
                            i.setType("text/html");
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            MessageBox.show(WebViewActivity.this, R.string.error, "No mail application found.");
                        } catch (Exception e) {
                            MessageBox.show(WebViewActivity.this, R.string.error, "Cannot send mail.");
                        }

                    }
                    return true;
                }

                if (url.contains("privacy_policy.html")) {
                    // Fills the %s in the privacy constant with the locale, e.g. "es", and opens
                    // it outside the app.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(INTENT_PARAM_USE_PRIVACY_POLICY, getString(R.string.locale))));
                    startActivity(i);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Resolves the variations page for the current locale. It is called only when its boolean
     * extra is true, because the conditional chain evaluates lazily.
     */
    private String handleMajongVariationsURL() {
        switch (getString(R.string.locale)) {
            case "en":
                return LINK_MAHJONG_VARIATIONS;
            case "es":
                return "http://sited.example/majong_variations_es.shtml";
            case "ja":
                return "http://sited.example/majong_variations_jp.shtml";
            case "zh-CN":
                return "http://sited.example/majong_variations_cs.shtml";
            // Any locale other than these four yields "", which onCreate then loads.
            default:
                return "";
        }
    }

    @Override
    public boolean isAuthorizationRequires() {
        return false;
    }

    /**
     * Takes the clicked View so it can serve as a click handler, and simply closes the activity.
     */
    public void cancelButtonClick(View target) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView; the activity closes only once
        // its history is exhausted.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
