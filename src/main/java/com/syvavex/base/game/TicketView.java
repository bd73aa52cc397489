/*
 * Shows the table's ticket price and the current player's account balance. It subscribes to table
 * changes and to the current player's account changes while attached, and setTable subscribes
 * again and refreshes both values at once. The TCP client is fetched from the application at
 * construction and gives access to the current player.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

public class TicketView extends RelativeLayout implements BaseTable.OnTableChangedListener, Player.OnAccountChangedListener {
    private TextView priceValue;
    private TextView balanceValue;

    private BaseTable table;
    private TCPClient client;

    private boolean isListeningToState;

    public TicketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client is resolved once here, so the view needs the application's connect manager to
        // be ready before inflation.
        client = BaseApplication.getInstance().getConnectManager().getTcpClient();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        priceValue = findViewById(R.id.priveValue);
        balanceValue = findViewById(R.id.balanceValue);

    }

    private void startListening() {
        if (isListeningToState) {
            return;
        }
        isListeningToState = true;
        // The player's account listener is added only when a table is set, so a view without a
        // table receives no balance updates. The flag is still set, so a later setTable subscribes
        // both listeners.
        if (table != null) {
            table.addOnTableChangedListener(this);
            client.getDataProvider().getCurrentPlayer().addOnAccountChangedListener(this);
        }
    }

    private void stopListening() {
        if (!isListeningToState) {
            return;
        }
        isListeningToState = false;
        if (table != null) {
            table.removeOnTableChangedListener(this);
            client.getDataProvider().getCurrentPlayer().removeOnAccountChangedListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopListening();
    }

    public BaseTable getTable() {
        return table;
    }

    /**
     * The table must be non-null once the view is inflated, because onOptionsChanged reads its
     * ticket string. Both values are refreshed immediately instead of waiting for the next change
     * event.
     */
    public void setTable(BaseTable table) {
        stopListening();
        this.table = table;
        startListening();
        onOptionsChanged();
        onAccountChanged(client.getDataProvider().getCurrentPlayer().getAccount());

    }


    @Override
    public void onPlayersChanged() {

    }

    @Override
    public void onOptionsChanged() {
        if (priceValue != null) {
            priceValue.setText(table.getTicketString());
        }
    }

    @Override
    public void onAccountChanged(float account) {
        if (balanceValue != null) {
            // Two decimals in the default locale, e.g. 12.5 becomes "12.50", or "12,50" where the
            // comma is the decimal separator.
            balanceValue.setText(String.format("%.2f", account));
        }
    }

    @Override
    public void onPlayersSwap() {

    }
}
