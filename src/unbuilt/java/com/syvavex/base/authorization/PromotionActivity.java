/*
 * Shows a promotional screen whose texts come from HTML string resources, with a button that
 * starts ticket buying, a button that closes the screen, and a banner that animates only while the
 * activity is in the foreground. The subtitle's ##DATE## placeholder is filled from the end_date
 * intent extra when that extra is present. Links in the second description are rebuilt as in-app
 * spans that open WebViewActivity. A TicketPurchase helper is created in onCreate, used by
 * buyTickets, and has its billing connection closed in onDestroy.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.SyvaVexBanner;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;

public class PromotionActivity extends Activity{
	/**
	 * Intent extra key; its value replaces every ##DATE## occurrence in the subtitle, and without
	 * it the placeholder text is shown as written.
	 */
	public static final String INTENT_PARAM_END_DATE = "end_date";
	private TextView title;
	private TextView subtitle;
	private TextView description1;
	private TextView description2;
	private SyvaVexBanner syvaVexBanner;
	private ImageButton promoButton;
	private TextView details;
	private Button noThanks;
	private TicketPurchase ticketPurchase; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		this.setContentView(R.layout.promotion_activity);
		
		// Created before the views and kept for the activity's lifetime, because onDestroy closes
		// its billing connection.
		ticketPurchase = new TicketPurchase(this);
		title = (TextView)findViewById(R.id.title);
		subtitle = (TextView)findViewById(R.id.subtitle);
		description1 = (TextView)findViewById(R.id.description1);
		description2 = (TextView)findViewById(R.id.description2);
		syvaVexBanner = (SyvaVexBanner)findViewById(R.id.syvaVexBanner);
		promoButton = (ImageButton)findViewById(R.id.promoBanner);
		details = (TextView)findViewById(R.id.details);
		noThanks = (Button)findViewById(R.id.close);
		
		Spanned t = Html.fromHtml(this.getString(R.string.promo_title));
		title.setText(t);
		String subtitleText = getString(R.string.promo_subtitle);
		if (getIntent().getStringExtra(INTENT_PARAM_END_DATE) != null)
			subtitleText = subtitleText.replace("##DATE##", getIntent().getStringExtra(INTENT_PARAM_END_DATE));
		// This local shadows the subtitle field, so the next line reaches the field through
		// this.subtitle.
		Spanned subtitle = Html.fromHtml(subtitleText);
		this.subtitle.setText(subtitle);
		Spanned d1 = Html.fromHtml(this.getString(R.string.promo_description_1));
		description1.setText(d1);

		description1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
				intent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
				startActivity(intent);	
			}
		});
		// onResume calls this again, so on first launch the second description is built twice
		// (onCreate, then onResume).
		resetDescriptionText();
		Spanned d3 = Html.fromHtml(this.getString(R.string.promo_details));
		details.setText(d3);
		details.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		promoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buyTickets();				
			}
		});
		
		noThanks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
	private void logEvent(String event) {
		// When no analytics manager is available the event is dropped instead of throwing.
		if (BaseActivity.getAnalyticsManager() != null)
			BaseActivity.getAnalyticsManager().logEvent(event);
	}

	public void buyTickets() {
		// Each click logs two events before the purchase flow starts.
		logEvent("buy_tickets_click");
		logEvent("buy_tickets_promotion_screen");
		ticketPurchase.startBuyTickets();
	}
	/**
	 * Converts the HTML, copies only its plain text into a new builder, then reattaches every span
	 * at the same start, end and flags. Offsets taken from d2 stay valid because the builder holds
	 * exactly d2's characters. Each URLSpan is swapped for a MyURLSpan, and the other span types
	 * are reused unchanged.
	 */
	private void resetDescriptionText() {
		Spanned d2 = Html.fromHtml(this.getString(R.string.promo_description_2));
		SpannableStringBuilder ssb = new SpannableStringBuilder(d2.toString());
		CharacterStyle[] spans = d2.getSpans(0, d2.length(), CharacterStyle.class);
		
		// Copy the spans, replacing URL links with ones that open inside the app
		for (int i = 0; i<spans.length; i++) {
			CharacterStyle span = spans[i];
			CharacterStyle newSpan = span;
			if (span instanceof URLSpan) {
				newSpan = new MyURLSpan(((URLSpan)span).getURL());
			}
			ssb.setSpan(newSpan, d2.getSpanStart(span), d2.getSpanEnd(span), d2.getSpanFlags(span));
		}
		description2.setText(ssb);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so the
		// links would not react.
		description2.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with startAnimating in onResume, so the banner animates only while the screen is
		// visible.
		syvaVexBanner.stopAnimating();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		syvaVexBanner.startAnimating();
		resetDescriptionText();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ticketPurchase.closeBillingConnection();
	}
	
	/**
	 * The empty body means the back key does not close this screen; the noThanks button's finish()
	 * call closes it.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	
	/**
	 * Replaces a URLSpan so that tapping the link opens WebViewActivity with the URL in the "url"
	 * extra.
	 */
	private class MyURLSpan extends ClickableSpan {

		private String url;
		public MyURLSpan(String url) {
			this.url = url;
		}
		@Override
		public void onClick(View widget) {
			Log.d("on click MyURLSpan");
			Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
		
	}
}
