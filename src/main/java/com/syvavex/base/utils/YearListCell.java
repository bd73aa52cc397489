/*
 * A list row that shows one year in a white label; the label is bound in onFinishInflate, so
 * setYear must come after inflation.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class YearListCell extends RelativeLayout {
	Integer year;
	TextView yearLabel;

	public YearListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer i) {
		year = i;
		yearLabel.setText(Integer.toString(year));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		yearLabel = findViewById(R.id.yearLabel);
		// Fully opaque white: alpha, red, green and blue are all 255.
		yearLabel.setTextColor(Color.argb(255, 255, 255, 255));
	}


}
