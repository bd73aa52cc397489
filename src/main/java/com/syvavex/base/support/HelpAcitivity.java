/*
 * Shows help content in a WebView, choosing what to load from the launching intent. A deep-link
 * data string carrying an http(s) address comes first, then the "url" extra, then the first true
 * boolean flag among the USE_* keys, whose key is itself the URL template. After loading, a
 * WebViewClient intercepts links to certain pages and turns them into another activity, an
 * external browser view, a share intent or a redirected load. Any other link loads inside the
 * view. Back walks the WebView history before leaving the activity.
 */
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

public class HelpAcitivity extends BaseActivity {
	private WebView webview;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);
		webview = this.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);

		String data = getIntent().getDataString();

		Bundle extras = getIntent().getExtras();

		{
			String urlToOpen = null;

			if (!TextUtils.isEmpty(data)) {
				// The capture is everything after the scheme prefix, and find() matches anywhere
				// in the string. The capture is used only if isWebUrl accepts it, so a deep link
				// to a non-http(s) address falls through to the extras.
				Matcher matcher = Pattern.compile("syvavex.showweb://(.+)")
						.matcher(data);
				if (matcher.find() && isWebUrl(matcher.group(1))) {
					urlToOpen = matcher.group(1);
				}
			}

			if (!TextUtils.isEmpty(urlToOpen)) {
				Log.i("Opening external url: " + urlToOpen);
				webview.loadUrl(urlToOpen);
			} else if (extras.containsKey(INTENT_PARAM_EXTERNAL_URL)) {
				Log.i("Opening external url: "
						+ extras.getString(INTENT_PARAM_EXTERNAL_URL));
				webview.loadUrl(extras.getString(INTENT_PARAM_EXTERNAL_URL));
			} else {

				// Direct loading
				String url = extras.getBoolean(INTENT_PARAM_USE_TERMS_URL,
						false) ? INTENT_PARAM_USE_TERMS_URL : extras
						.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY, false) ? INTENT_PARAM_USE_PRIVACY_POLICY
						: extras.getBoolean(INTENT_PARAM_USE_RULES_URL, false) ? INTENT_PARAM_USE_RULES_URL
								: extras.getBoolean(INTENT_PARAM_USE_HELP_URL,
										false) ? INTENT_PARAM_USE_HELP_URL
										: extras.getBoolean(
												INTENT_PARAM_USE_HELP_SHORT_URL,
												false) ? INTENT_PARAM_USE_HELP_SHORT_URL
												: extras.getBoolean(
														INTENT_PARAM_USE_TICKETS_URL,
														false) ? INTENT_PARAM_USE_TICKETS_URL
														: "";
				url = url.replace("{lang}", getString(R.string.locale));

				webview.loadUrl(url);
			}

			// Make sure all links stay inside this activity
			webview.setWebViewClient(new WebViewClient() {
				// Returning true means the app handled the URL and the WebView must not load it;
				// false lets the view load it. Branches match by substring, except gtc99 which
				// uses endsWith, so the first matching branch wins when a URL holds several
				// markers.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.contains("contact_us.html")) {
						logEvent("help_contact_us");

						Intent i = new Intent(HelpAcitivity.this,
								ContactUsActivity.class);
						startActivity(i);
						return true;
					} else if (url.contains("ladder.html")) {
						// The game id and the current HTTPClient user and session go into the
						// query, and the page opens outside the WebView via ACTION_VIEW.
						HTTPClient httpClient = HTTPClient.getInstance();

						logEvent("help_ladder");

						Intent i = new Intent(
								android.content.Intent.ACTION_VIEW, Uri.parse(String
								.format("https://www.gameportal.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s",
										Game.getInstance().getGameId(), httpClient.getUser(),
										httpClient.getSession())));
						startActivity(i);
						return true;
					} else if (url.contains("forum.html")) {
						HTTPClient httpClient = HTTPClient.getInstance();

						logEvent("help_forum");

						// Same credentials as the ladder branch, but here the game id fills the
						// forum parameter.
						Intent i = new Intent(
								android.content.Intent.ACTION_VIEW, Uri.parse(String
								.format("https://www.gameportal.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s",
										Game.getInstance().getGameId(), httpClient.getUser(),
										httpClient.getSession())));
						startActivity(i);
						return true;
					} else if (url.endsWith("gtc99.html")) {
						String termsUrl = "http://www.playportal.example/cgi-bin/termsandcond.plx?lang="
								+ getString(R.string.locale);
						// Loaded into this same WebView rather than handed to another app, so Back
						// can return to the help page through the view's history.
						webview.loadUrl(termsUrl);
						return true;
					} else if (url.contains("send_mail.html")) {
						HTTPClient httpClient = HTTPClient.getInstance();

						// Without a user name the referral text cannot be personalised, so only an
						// error is shown. Both paths return true, so the page itself never loads.
						if (TextUtils.isEmpty(httpClient.getUser()))
							MessageBox
									.show(HelpAcitivity.this, R.string.error,
											"You need to login before you can invite a friend.");
						else{
							try {
								// Reads help/<locale>/refer_message.txt from assets and replaces
								// every {user_login} with the user name. replaceAll takes a regex,
								// hence the escaped braces.
								String messageText = InputStreamUtils.toString(getAssets()
												.open("help/" + getString(R.string.locale)
														+ "/refer_message.txt"))
										.replaceAll("\\{user_login\\}", httpClient.getUser());

								Intent i = new Intent(android.content.Intent.ACTION_SEND);
								i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageText));
								i.setType("text/html");
								startActivity(i);
							} catch (ActivityNotFoundException ex) {
								MessageBox.show(HelpAcitivity.this, R.string.error,
										"No mail application found.");
							} catch (Exception ex) {
								MessageBox.show(HelpAcitivity.this, R.string.error,
										"Cannot send mail.");
							}
						}

						return true;
					} else if (url.contains("privacy_policy.html")) {
						logEvent("help_privacy_policy");

						// This template's %s is filled by String.format with the locale, unlike
						// the {lang} templates, and the page opens outside the app.
						Intent i = new Intent(
								android.content.Intent.ACTION_VIEW, Uri.parse(String
								.format(INTENT_PARAM_USE_PRIVACY_POLICY,
										getString(R.string.locale))));
						startActivity(i);
						return true;
					}

					// All other URLs, including plain help links, are left for the WebView to
					// follow.
					return false;
				}
			});
		}
	}

	/**
	 * True only for an http or https scheme, in any letter case. A string with no scheme gives a
	 * null scheme, which both comparisons reject.
	 */
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Has the View-parameter signature used by layout onClick handlers, and simply closes the
	 * screen.
	 */
	public void cancelButtonClick(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Pages followed inside the view are undone one at a time before the activity itself is
		// closed.
		if (webview.canGoBack())
			webview.goBack();
		else
			super.onBackPressed();
	}
	
	/**
	 * Each USE_* value is both the boolean extra key that callers set and the URL it selects. The
	 * {lang} templates are filled by replace, while the privacy one is filled by String.format.
	 */
	public static final String INTENT_PARAM_USE_TERMS_URL = "http://www.gameportal.example/cgi-bin/termsandcond.plx?lang={lang}";
	public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.gameportal.example/privacy2.html?lang=%s";
	public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/bgrules.html";
	public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
	public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html";
	public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";
	public static final String INTENT_PARAM_EXTERNAL_URL = "url";
	public static final String INTENT_PARAM_USER_GAME_VARIATION_URL = "INTENT_PARAM_USER_GAME_VARIATION_URL";

}
