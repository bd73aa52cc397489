/*
 * Inflates the ladder calculator layout into this frame. On each press of its calculate button, it
 * passes the two edit fields' texts, "my" first and "their" second, to a caller-supplied function
 * and shows the returned string in the result view.
 */
package com.syvavex.base.ladder.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.syvavex.base.R

/**
 * Basic class for calculator for opponent win count
 */
class Calculator(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        LayoutInflater
                .from(context)
                .inflate(R.layout.view_ladder_calc, this)
    }

    /**
     * Sets click listener to perfom win count calculations
     */
    fun setCalculateListener(winCountListener: (String, String) -> String) {
        findViewById<Button>(R.id.calculate).setOnClickListener {
            // The texts go in unparsed, so the listener has to handle empty or non-numeric input.
            val result = winCountListener.invoke(findViewById<EditText>(R.id.myEditText).text.toString(), findViewById<EditText>(R.id.theirEditTExt).text.toString())
            findViewById<TextView>(R.id.result).text = result
        }
    }

}
