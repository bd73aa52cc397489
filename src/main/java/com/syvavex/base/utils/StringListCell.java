/*
 * A list row that shows one string in a black label; the label is found in onFinishInflate, so
 * setItem works only after the view is inflated.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class StringListCell extends RelativeLayout {
	String item;
	TextView itemLabel;
	public StringListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getItem() {
		return item;
	}

	public void setItem(String i) {
		// Stores the string and shows it in the label at the same time.
		item = i;
		itemLabel.setText(item);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		itemLabel = findViewById(R.id.itemLabel);
		itemLabel.setTextColor(Color.BLACK);
	}

	public TextView getTextView() {
		return itemLabel;

	}
	
}
