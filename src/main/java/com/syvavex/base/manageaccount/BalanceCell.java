package com.syvavex.base.manageaccount;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the account statement (the root of R.layout.balance_cell): description, date and
 * time, amount (green when positive, red when negative) and the balance after the row.
 */
public class BalanceCell extends LinearLayout {

    private final TextView descriptionView;
    private final TextView dateTimeView;
    private final TextView amountView;
    private final TextView balanceView;

    public BalanceCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        descriptionView = new TextView(context);
        addView(descriptionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dateTimeView = new TextView(context);
        LayoutParams dateParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateParams.weight = 1;
        row.addView(dateTimeView, dateParams);

        amountView = new TextView(context);
        row.addView(amountView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        balanceView = new TextView(context);
        addView(balanceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setBalance(BalanceItem item) {
        descriptionView.setText(item.getDesc());
        dateTimeView.setText(item.getDateTime());
        amountView.setText(item.getAmount());
        amountView.setTextColor(item.getAmount().startsWith("-") ? Color.RED : Color.rgb(0, 128, 0));
        balanceView.setText(item.getRowBalance());
    }

    /**
     * The kind of a statement row, as the server's "type" names it.
     */
    public enum BalanceItemType {
        MATCH("M"),
        VIRTUAL_GOODS("V"),
        UNKNOWN(null);

        private final String serverValue;

        BalanceItemType(String serverValue) {
            this.serverValue = serverValue;
        }

        /**
         * Any type the client does not know is UNKNOWN.
         */
        public static BalanceItemType fromString(String value) {
            for (BalanceItemType type : values()) {
                if (type.serverValue != null && type.serverValue.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * One statement row as the server sent it, with its texts ready for display.
     */
    public static class BalanceItem {
        private final String id;
        private final String desc;
        private final String dateTime;
        private final String amount;
        private final String rowBalance;
        private final BalanceItemType type;

        public BalanceItem(String id, String desc, String dateTime, String amount, String rowBalance,
                           BalanceItemType type) {
            this.id = id;
            this.desc = desc;
            this.dateTime = dateTime;
            this.amount = amount;
            this.rowBalance = rowBalance;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getDesc() {
            return desc;
        }

        public String getDateTime() {
            return dateTime;
        }

        public String getAmount() {
            return amount;
        }

        public String getRowBalance() {
            return rowBalance;
        }

        public BalanceItemType getType() {
            return type;
        }
    }
}
