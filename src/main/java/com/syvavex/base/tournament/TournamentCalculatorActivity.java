/*
 * Opens a calculator web page for a tournament: the Tournament passed in the starting intent
 * supplies the entry fee and pairing type, which fill the query of a fixed URL shown in a WebView.
 */
package com.syvavex.base.tournament;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

import java.util.Locale;

public class TournamentCalculatorActivity extends BaseActivity {

	
	public static final String INTENT_PARAM_TOURNAMENT = "tournament";
	
	private static final String URL = "https://www.tablezone.example/cgi-bin/calc.plx?fee=%d&ps=%d";
	
	private Tournament tournament;
	
	/**
	 * webview
	 */
	private WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		
		// The caller must put a serializable Tournament under INTENT_PARAM_TOURNAMENT; the URL
		// below reads it without a null check.
		tournament = (Tournament)getIntent().getSerializableExtra(INTENT_PARAM_TOURNAMENT);
		
		webview = findViewById(R.id.webview);
		
		webview.loadUrl(String.format(Locale.US, URL, tournament.getEntryFeeVal(),tournament.getPairingType().getServerVal()));
		
		// Javascript inabled on webview  
        webview.getSettings().setJavaScriptEnabled(true); 
	}
	
	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
