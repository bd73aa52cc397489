/*
 * Shows a promotion screen built from HTML string resources, with an optional end date placed into
 * the subtitle, and lets the user either buy tickets through TicketPurchase or close the screen
 * with its button. onCreate binds the views, fills them and wires the click listeners. onResume
 * and onPause start and stop the banner animation, and onDestroy closes the billing connection of
 * the TicketPurchase created in onCreate. Links in the second description are swapped for spans
 * that open WebViewActivity inside the app rather than using the default URLSpan handling.
 */
package com.syvavex.base.authorization.activities;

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

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.SyvaVexBanner;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;

public class PromotionActivity extends AppCompatActivity {

    /**
     * Optional extra whose string replaces each "##DATE##" token in the subtitle resource; for
     * example "Ends ##DATE##" with "Friday" becomes "Ends Friday".
     */
    public static final String INTENT_PARAM_END_DATE = "end_date";

    private TextView title;
    private TextView subtitle;
    private TextView description1;
    private TextView description2;
    private TextView details;
    private ImageButton promoButton;
    private Button noThanks;
    /**
     * Created in onCreate before any listener can fire, and its billing connection is closed in
     * onDestroy, so it lives as long as the activity.
     */
    private TicketPurchase ticketPurchase;
    private SyvaVexBanner syvaVexBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);//in order to see transparent pixels
        setContentView(R.layout.promotion_activity);
        ticketPurchase = new TicketPurchase(this);

        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        description1 = findViewById(R.id.description1);
        description2 = findViewById(R.id.description2);
        syvaVexBanner = findViewById(R.id.syvaVexBanner);
        promoButton = findViewById(R.id.promoBanner);
        details = findViewById(R.id.details);
        noThanks = findViewById(R.id.close);


        Spanned titleText = Html.fromHtml(getString(R.string.promo_title));
        title.setText(titleText);


        String subTitleString = getString(R.string.promo_subtitle);
        // If the extra is absent, the token stays in the subtitle text unchanged.
        if (getIntent().getStringExtra(INTENT_PARAM_END_DATE) != null) {
            subTitleString = subTitleString.replace("##DATE##", getIntent().getStringExtra(INTENT_PARAM_END_DATE));
        }
        Spanned subtitleText = Html.fromHtml(subTitleString);
        subtitle.setText(subtitleText);

        Spanned description1Text = Html.fromHtml(getString(R.string.promo_description_1));
        description1.setText(description1Text);
        description1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
                intent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
                startActivity(intent);
            }
        });
        // Also called from onResume, so the second description is rebuilt each time the screen
        // comes back to the front.
        resetDescriptionText();

        Spanned detailsText = Html.fromHtml(getString(R.string.promo_details));
        details.setText(detailsText);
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
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The analytics manager is read statically from BaseActivity and may be null, in which case
     * the event is dropped without error.
     */
    private void logEvent(String event) {
        if (BaseActivity.getAnalyticsManager() != null)
            BaseActivity.getAnalyticsManager().logEvent(event);

    }


    /**
     * Logs both events before the purchase flow starts; this is the handler behind the promo
     * button.
     */
    public void buyTickets() {
        logEvent("buy_tickets_click");
        logEvent("buy_tickets_promotion_screen");
        ticketPurchase.startBuyTickets();
    }

    private void resetDescriptionText() {
        Spanned description2Text = Html.fromHtml(getString(R.string.promo_description_2));
        // The builder starts from plain text, so every span must be copied back below; otherwise
        // the formatting from the HTML would be lost.
        SpannableStringBuilder builder = new SpannableStringBuilder(description2Text.toString());
        CharacterStyle[] spans = description2Text.getSpans(0, description2Text.length(), CharacterStyle.class);
        for (int i = 0; i < spans.length; i++) {
            CharacterStyle span = spans[i];
            CharacterStyle newSpan = span;
            // Only URLSpans are replaced; any other CharacterStyle is reapplied as the same object
            // at the same start, end and flags.
            if (span instanceof URLSpan) {
                newSpan = new MyURLSpan(((URLSpan) span).getURL());
            }
            builder.setSpan(newSpan, description2Text.getSpanStart(span),
                    description2Text.getSpanEnd(span), description2Text.getSpanFlags(span));
        }
        description2.setText(builder);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        description2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startAnimating in onResume, so the banner animates only while the activity is
        // in the foreground.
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
        // Releases the connection held by ticketPurchase; nothing else in this activity closes it.
        ticketPurchase.closeBillingConnection();
    }

    @Override
    public void onBackPressed() {
        //close on back pressed is forbidden
        //close button only
    }

    /**
     * Inner class so onClick can use the activity as the context for starting WebViewActivity.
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
            // The link target is passed under the "url" extra key.
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }
}
