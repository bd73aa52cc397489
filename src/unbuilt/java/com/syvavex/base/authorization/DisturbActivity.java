/*
 * Builds a full-screen page by inserting intent-supplied HTML into a wrapper asset and shows it in
 * a WebView with JavaScript on. Link clicks are intercepted: URLs containing "ladder" open the
 * rules page externally, "close" finishes the activity, and "buy" logs analytics and starts a
 * ticket purchase. The purchase helper is created in onCreate, and its billing connection is
 * closed in onDestroy.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.purchaseTickets.TicketPurchase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DisturbActivity extends Activity {
	
	/**
	 * Extra key for the HTML fragment that replaces every %%CONTENT%% placeholder in the wrapper.
	 */
	public static final String INTENT_PARAM_DISTURB_HTML = "INTENT_PARAM_DISTURB_HTML";
	
	private WebView webView;
    private static TicketPurchase ticketPurchase;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
    	setContentView(R.layout.disturb_activity);    	
    	webView = (WebView) findViewById(R.id.webView);
    	webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);  
        ticketPurchase = new TicketPurchase(DisturbActivity.this);
    	
    	String contentToShow = getIntent().getStringExtra(INTENT_PARAM_DISTURB_HTML);
    	String html = loadWrapper().replace("%%CONTENT%%", contentToShow);
    	webView.loadDataWithBaseURL("http://lakeside-arena.example/", html, null, "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
			@Override
        	public void onPageFinished(WebView view, String url) {
        	}
        	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The checks run in order on substrings, so a URL containing both "ladder" and
				// "buy" only opens the rules page. Returning true stops the WebView from
				// navigating on any link, matched or not.
				if(url.contains("ladder")){
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.lakeside-arena.example/ladder_rules.shtml")); 
			        startActivity(viewIntent);
				} else if(url.contains("close")){
					finish();
				} else if(url.contains("buy")){
					buyTickets();
				}
				return true;
			}			
		});        
    }

	public void buyTickets() {
		// Analytics is optional, and the purchase still starts when the manager is null.
		if (BaseActivity.getAnalyticsManager()!=null){
			BaseActivity.getAnalyticsManager().logEvent("buy_tickets_click");
			BaseActivity.getAnalyticsManager().logEvent("buy_tickets_disturb_screen");
		}
		ticketPurchase.startBuyTickets();
	}	
	
	/**
	 * The empty override disables the back key, so the page's close link is the way out.
	 */
	@Override
	public void onBackPressed() {
	}	

	/**
	 * readLine drops line breaks, so the wrapper's lines are joined with no newlines. Any read
	 * failure is rethrown as a RuntimeException.
	 */
	private String loadWrapper() {
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			AssetManager assetManager = getAssets();
			is = assetManager.open("ad/disturb.html");
	
			BufferedReader bReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line = null;
			while ((line = bReader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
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
        ticketPurchase.closeBillingConnection();
	}
}
