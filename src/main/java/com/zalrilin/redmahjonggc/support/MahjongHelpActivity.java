package com.zalrilin.redmahjonggc.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrilin.redmahjonggc.R;
import com.syvavex.base.Game;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.ContactUsActivity;
import com.syvavex.base.support.HelpAcitivity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MahjongHelpActivity extends HelpAcitivity {

    /**
     * Set in onCreate and then read by the link handler (gtc99 reload) and by onBackPressed.
     */
    private WebView webview;

	public class MahjongHelpJavaScriptInterface {

		private static final String LINK_HOW_TO_USE_MAHJONG = "http://tilegarden.example/mahjong_app_{lang}.shtml";
		public static final String LINK_MAHJONG_VARIATIONS = "http://tilegarden.example/majong_variations_{lang}.shtml";
		private static final String LINK_BOTS_ALGORITHM = "http://tilegarden.example/mahjong_bots_ai_algorithm_{lang}.shtml";
		private static final String LINK_CONTACT_US = "contact_us.html";
		private static final String LINK_MORE_GAMES = "more_games.html";
		private static final String LINK_TICKETS = "http://tilegarden.example/tickets_{lang}.shtml";
		
		/**
		 * Builds four entries in a fixed order: how to use, variations, bots, contact. It returns
		 * a JSON array such as [{"title":"...","link":"contact_us.html"},...]. Three links come
		 * from string resources and the contact link is a constant.
		 */
		@JavascriptInterface
		public String getItems() {
			List<HelpItem> items = new ArrayList<HelpItem>();
			HelpItem howToUse = new HelpItem(getString(R.string.help_how_to_use), getString(R.string.help_how_to_use_link));
			HelpItem mv = new HelpItem(getString(R.string.help_mahjong_variations), getString(R.string.help_mahjong_variations_link));
			HelpItem ba = new HelpItem(getString(R.string.help_bots_algorithm), getString(R.string.help_bots_algorithm_link));
			// When the page follows this link, shouldOverrideUrlLoading matches "contact_us" and
			// opens ContactUsActivity instead of loading it.
			HelpItem cu = new HelpItem(getString(R.string.help_contact_us), LINK_CONTACT_US);
			items.add(howToUse);
			items.add(mv);
			items.add(ba);
			items.add(cu);
			return new Gson().toJson(items);
		}
	}

	private class HelpItem {

		@SerializedName("title")
		private String title;
		@SerializedName("link")
		private String link;

		public HelpItem(String title, String link) {
			super();
			this.title = title;
			this.link = link;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        
		this.webview = findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		// JavaScript and the bridge are set up before any loadUrl, so the first page can already
		// call jsinterface.getItems().
		webSettings.setJavaScriptEnabled(true);
		MahjongHelpJavaScriptInterface jsinterface = new MahjongHelpJavaScriptInterface();
		webview.addJavascriptInterface(jsinterface, "jsinterface");
		
		Bundle data = getIntent().getExtras();
		
		String dataStr = getIntent().getDataString();
		String url = null;
		if(!TextUtils.isEmpty(dataStr)){
			Pattern p =  Pattern.compile("syvavex.showweb://(.+)");
			Matcher m = p.matcher(dataStr);
			if(m.find()){
				url = m.group(1);
			}
		}
		
		// A deep-link URL takes precedence over the "url" extra, which takes precedence over the
		// flag-selected pages.
		if(!TextUtils.isEmpty(url)){
			Log.i("Opening external url: " + url);
			webview.loadUrl(url);
		} else if(data.containsKey("url")){
			Log.i("Opening external url: " + data.getString("url"));
			webview.loadUrl(data.getString("url"));
		} else {
			String HELP_URL;
			// The flags are booleans keyed by these literal strings and default to false. The
			// first true one in this order wins, so if several are set the earlier page is used.
			if (data.getBoolean("http://www.zalrilin.com/cgi-bin/termsandcond.plx?lang={lang}", false)){
				HELP_URL = "http://www.northwind-play.example/cgi-bin/termsandcond.plx?lang={lang}";
			} else if(data.getBoolean("https://www.zalrilin.com/privacy2.html?lang=%s", false)){
				HELP_URL = "https://www.northwind-play.example/privacy2.html?lang=%s";
			} else if(data.getBoolean("file:///android_asset/help/{lang}/bgrules.html", false)){
				HELP_URL = "file:///android_asset/help/{lang}/bgrules.html";
			} else if(data.getBoolean("file:///android_asset/help/{lang}/help.html", false) ||
					  data.getBoolean("file:///android_asset/help/{lang}/help-short.html", false)){
				// Both the full-help and short-help flags load the same page. Its path has no
				// {lang}, so the replace below leaves it unchanged.
				HELP_URL = "file:///android_asset/help/help.html";
			} else if(data.getBoolean("file:///android_asset/help/{lang}/ontickets.html", false)){
				HELP_URL = "file:///android_asset/help/{lang}/ontickets.html";
			} else if(data.getBoolean("INTENT_PARAM_USER_GAME_VARIATION_URL", false)){
				// Only four locale values map to a variations page; any other locale falls to an
				// empty URL.
				switch (getString(R.string.locale)) {
				case "en":
					HELP_URL = "http://tilegarden.example/majong_variations.shtml";
					break;
				case "ja":
					HELP_URL = "http://tilegarden.example/majong_variations_jp.shtml";
					break;
				case "zh-CN":
					HELP_URL = "http://tilegarden.example/majong_variations_cs.shtml";
					break;
				case "es":
					HELP_URL = "http://tilegarden.example/majong_variations_es.shtml";
					break;
				default:
					HELP_URL = "";
				}
			} else {
				HELP_URL = "";
			}
			// For example, with locale "ja", ".../help/{lang}/bgrules.html" becomes
			// ".../help/ja/bgrules.html".
			HELP_URL = HELP_URL.replace("{lang}", getString(R.string.locale));
			webview.loadUrl(HELP_URL);
		}
		        
        webview.setWebChromeClient(new WebChromeClient(){
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		    	// Logs the message text, its script line and its source. Returning true marks the
		    	// message as handled.
		    	Log.e("123",String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId())); 
		    	return true;
		    }
		});
		
		// The checks run in this order and use substrings, so a URL containing "contact_us" is
		// caught before any later rule. Returning true cancels the WebView's own load.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if (url.contains("contact_us")){
					Intent i = new Intent(MahjongHelpActivity.this, ContactUsActivity.class);
					startActivity(i);
					return true;
				}
				
				if (url.contains("ladder.html")){
					HTTPClient httpClient = HTTPClient.getInstance();
					// The external page receives the current game id plus the user and session
					// from the HTTPClient singleton.
					Intent viewIntent =
					new Intent("android.intent.action.VIEW",
								Uri.parse(String.format(
									"https://www.lakeside-arena.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s",
									Game.getInstance().getGameId(), httpClient.getUser(), httpClient.getSession()))); 
					startActivity(viewIntent);
					return true;
				}
	
				if (url.contains("forum.html")){
					HTTPClient httpClient = HTTPClient.getInstance();
					Intent viewIntent =
					new Intent("android.intent.action.VIEW",
							Uri.parse(String.format(
									"https://www.lakeside-arena.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s",
									Game.getInstance().getGameId(), httpClient.getUser(), httpClient.getSession())));
					startActivity(viewIntent);
					return true;
				}
				
				// Only URLs ending in this name match. The terms page is loaded into this same
				// WebView with the locale appended as lang.
				if (url.endsWith("gtc99.html")){
					String HELP_URL = "http://www.lakeside-arena.example/cgi-bin/termsandcond.plx?lang=" + 
										MahjongHelpActivity.this.getString(R.string.locale);
					webview.loadUrl(HELP_URL);
					return true;
				}
				
				// An empty user means nobody is logged in. Otherwise the locale's
				// refer_message.txt asset has every {user_login} replaced by the user name, is
				// converted from HTML, and is offered through ACTION_SEND.
				if (url.contains("send_mail.html")) {
					HTTPClient httpClient = HTTPClient.getInstance();
					if (TextUtils.isEmpty(httpClient.getUser())){
						MessageBox.show(MahjongHelpActivity.this, R.string.error, "You need to login before you can invite a friend.");
					} else {
						try {
							AssetManager assetManager = getAssets();
							InputStream is = assetManager.open("help/" + MahjongHelpActivity.this.getString(R.string.locale) + "/refer_message.txt");
							String msg = InputStreamUtils.toString(is);
							msg = msg.replaceAll("\\{user_login\\}", httpClient.getUser());
							
					        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg));
					        intent.setType("text/html");
				            startActivity(intent);
						} catch (ActivityNotFoundException e) {
							MessageBox.show(MahjongHelpActivity.this, R.string.error, "No mail application found.");
						} catch (Exception e) {
							MessageBox.show(MahjongHelpActivity.this, R.string.error, "Cannot send mail.");
						}
			        }
					
			        // Returns true whether or not sending succeeded, so the send_mail page itself
			        // is never loaded.
			        return true;
				} 
				
				if (url.contains("privacy_policy.html")) {
					Intent viewIntent =
				            new Intent("android.intent.action.VIEW",
				                    Uri.parse(String.format("https://www.northwind-play.example/privacy2.html?lang=%s", getString(R.string.locale)))); 
				            startActivity(viewIntent);
				    return true;
				} 
				// Any URL that matched no rule is loaded by the WebView as usual.
				return false;
			}			
		});        
    }

	@Override
	public void cancelButtonClick(View view) {
		finish();
	}    

    @Override
    public void onBackPressed() {
        // Back moves through WebView history first; the activity closes only when there is no
        // earlier page.
        if(webview.canGoBack()){
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isAuthorizationRequires() {
        // Reports that this screen needs no authorization.
        return false;
    }
}
