/*
 * Shows a full-screen web page built by inserting caller-supplied HTML into a wrapper asset, and
 * turns link taps inside it into app actions. A URL mentioning ladder opens the rules page
 * externally, close finishes the screen, and buy starts a ticket purchase. The purchase goes
 * through a TicketPurchase created in onCreate and closed in onDestroy. The back key does nothing,
 * so the page's own close link is the way out.
 */
package com.syvavex.base.authorization.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.purchaseTickets.TicketPurchase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DisturbActivity extends AppCompatActivity {

    public static final String INTENT_PARAM_DISTURB_HTML = "INTENT_PARAM_DISTURB_HTML";

    private WebView webView;

    private static TicketPurchase ticketPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.disturb_activity);
        webView = findViewById(R.id.webView);
        // enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        ticketPurchase = new TicketPurchase(this);

        // String.replace throws NullPointerException on a null replacement, so this extra must be
        // set.
        String html = getIntent().getStringExtra(INTENT_PARAM_DISTURB_HTML);
        String wrappedHtml = loadWrapper().replace("%%CONTENT%%", html);
        // The base URL lets relative links and resources in the page resolve; a null MIME type is
        // treated as text/html.
        webView.loadDataWithBaseURL("https://games.example/", wrappedHtml, null, "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is by substring and in this order, so a URL containing both ladder and
                // close opens the rules. Returning true for every URL keeps the WebView from
                // navigating by itself; URLs matching none of the three are ignored.
                if (url.contains("ladder")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.games.example/ladder_rules.shtml"));
                    startActivity(intent);
                } else if (url.contains("close")) {
                    finish();
                } else if (url.contains("buy")) {
                    buyTickets();
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    public void buyTickets() {
        // Analytics events are sent only when a manager is set, but the purchase starts either
        // way.
        if (BaseActivity.getAnalyticsManager() != null) {
            BaseActivity.getAnalyticsManager().logEvent("buy_tickets_click");
            BaseActivity.getAnalyticsManager().logEvent("buy_tickets_disturb_screen");
        }
        ticketPurchase.startBuyTickets();
    }

    @Override
    public void onBackPressed() {
        // back is disabled; the page is closed through its own close link
    }

    /**
     * readLine drops line endings, so the wrapper's lines are joined with no separator between
     * them; any read failure becomes a RuntimeException.
     */
    private String loadWrapper() {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            is = getAssets().open("ad/disturb.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection of the TicketPurchase made in onCreate.
        ticketPurchase.closeBillingConnection();
    }
}
