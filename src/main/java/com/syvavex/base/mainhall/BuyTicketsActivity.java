/*
 * Shows the ticket purchase page inside a WebView, opened with the signed-in user's name and
 * session taken from the shared HTTPClient. A WebViewClient shows the progress bar while a page
 * loads and hides it when loading finishes or fails. It also sends one specific help link to
 * WebViewActivity instead of loading it here. The back key walks the WebView history before
 * leaving the activity, and creating the activity also starts balance auto-refresh on the
 * HTTPClient.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;

/**
 * Activity that shows the ticket purchase web page
 */
public class BuyTicketsActivity extends BaseActivity {

    //web view is the basic element that holds web content
    private WebView webView;

    private ProgressBar progressBar;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set correct view and gather wigets
        setContentView(R.layout.buy_tickets_activity);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        // Hidden until the first onPageStarted; onPageFinished and onReceivedError hide it again,
        // so it is visible only while a load is in progress.
        progressBar.setVisibility(View.INVISIBLE);

        //let's set up webview parameters
        webView.setWebViewClient(new WebViewClient() {

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The comparison ignores case but needs the whole URL to match, so the same page
                // with a query or fragment still loads in this WebView.
                if (url.equalsIgnoreCase("https://www.tablehub.example/ontickets.html")) {
                    Intent goHelpIntent = new Intent(BuyTicketsActivity.this, WebViewActivity.class);
                    goHelpIntent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
                    startActivity(goHelpIntent);
                    // Returning true tells the WebView the link was handled, so the current page
                    // stays loaded beneath the started activity.
                    return true;
                }
                else {
                    // Any other URL falls through to the default handling, which lets the WebView
                    // load it itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //query is left out, it carries the session id
                Log.d("Loading url: " + (url == null ? null : url.split("\\?", 2)[0]));
                progressBar.setVisibility(View.VISIBLE);
            }

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        // The user and session read below come from this same instance, so the page opens in the
        // session the app already holds.
        HTTPClient httpClient = HTTPClient.getInstance();
        httpClient.startBalanceAutorefresh();

        //enable javascript in webview
        webView.getSettings().setJavaScriptEnabled(true);

        //let's open url
        String urlRequest = String.format(
                "https://secure2.tablehub.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s", 
                httpClient.getUser(), 
                httpClient.getSession());

        webView.loadUrl(urlRequest);		
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates within the page only when the WebView has history; on its first page the
        // key goes to the activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see com.syvavex.base.BaseActivity#isAuthorizationRequires()
     */
    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    /**
     * Click handler that closes the screen; the view argument is not used.
     */
    public void onCloseClicked(View v) {
        finish();
    }

}
