/*
 * Dialog that promotes buying tickets and keeps its close button disabled during a 5-second
 * countdown. onBannerPositionReached decides whether to show it on the current activity. show
 * starts a once-per-second countdown on the main looper, and each tick relabels the cancel button
 * until it becomes "Close". Tapping the banner image or the buy button buys tickets through the
 * main hall and dismisses the dialog.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;

public class BuyTicketsBanner extends AlertDialog {

    private static final int WAIT_TIME_SECONDS = 5;
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    private int secondsUntilUserCanCancel;
    private Button cancelButton;
    private Button buyTicketsButton;

    public static void onBannerPositionReached() {
        if (BaseActivity.getCurrentActivity() != null) {
            Player currentPlayer =  BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();
            // Shown only to players without money status in FULL mode. From 5 games played it
            // appears on odd counts: 5, 7, 9 show it, while 6 and 4 do not.
            if (currentPlayer != null && !currentPlayer.isMoneyPlayer() && Mode.getCurrentMode() == Mode.FULL) {
                int gamesPlayed = currentPlayer.getStatistics().nGames;
                if ((gamesPlayed >= 5) && (gamesPlayed % 2 == 1)) {
                    final BaseActivity activity = BaseActivity.getCurrentActivity();
                    if (activity != null)
                        BuyTicketsBanner.show(activity);
                }
            }
        }
    }

    public static void show(Context context) {
        new BuyTicketsBanner(context).show();
    }

    protected BuyTicketsBanner(Context context) {
        super(context);
        // Back presses and outside touches cannot dismiss the dialog, so the countdown is the only
        // way to get to the close button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.buy_tickets_banner, null);
        ImageView bannerView = view.findViewById(R.id.bannerView);

        cancelButton = view.findViewById(R.id.cancelButton);
        buyTicketsButton = view.findViewById(R.id.buyTicketsButton);

        View.OnClickListener buyTicketsAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainHallActivity.Companion.getInstance().buyTickets();
                dismiss();
            }
        };

        bannerView.setOnClickListener(buyTicketsAction);
        buyTicketsButton.setOnClickListener(buyTicketsAction);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(view);
    }

    @Override
    public void show() {
        // super.show runs onCreate on first display, so cancelButton is bound before
        // refreshCancelButton uses it.
        super.show();
        secondsUntilUserCanCancel = WAIT_TIME_SECONDS;
        refreshCancelButton();

        mainLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ticks from 5 down to 0. The runnable stops re-posting once the count reaches 0,
                // about 5 seconds after show.
                secondsUntilUserCanCancel--;
                refreshCancelButton();
                if (secondsUntilUserCanCancel > 0)
                    mainLoopHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void refreshCancelButton() {
        // At 0 the button reads Close and is enabled. Otherwise it reads, for example, "wait 3
        // seconds", using the singular word when the count is 1.
        if (secondsUntilUserCanCancel == 0) {
            cancelButton.setText(R.string.MB_CLOSE);
            cancelButton.setEnabled(true);
        } else {
            cancelButton.setText(String.format(
                "%s %d %s", 
                new Object[] {
                    getContext().getString(R.string.wait_2),
                    secondsUntilUserCanCancel,
                    (secondsUntilUserCanCancel == 1) ?
                        getContext().getString(R.string.second) :
                        getContext().getString(R.string.seconds) }));
            cancelButton.setEnabled(false);
        }
    }
}
