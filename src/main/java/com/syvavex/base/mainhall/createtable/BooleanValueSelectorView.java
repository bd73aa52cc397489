/*
 * Shows one labelled checkbox for a true/false option and keeps a NamedBoolean in step with it.
 * setNamedBoolean fills the label and initial state, then attaches the change handler. Every later
 * check change writes the new value into the NamedBoolean and passes that object to the listener,
 * if one is set.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class BooleanValueSelectorView extends FrameLayout {

    private NamedBoolean namedBoolean;
    private CheckBox checkbox;
    private TextView label;
    private TextView reason;

    private OnBooleanValueSelectedListener listener;

    public BooleanValueSelectorView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.create_table_checkbox, this);

        checkbox = findViewById(R.id.checkbox);
        label = findViewById(R.id.label);
        reason = findViewById(R.id.reason);
    }

    public void setNamedBoolean(NamedBoolean namedBoolean) {
        this.namedBoolean = namedBoolean;
        label.setText(namedBoolean.toString());
        // The state is applied before the change handler is attached, so the initial value does
        // not reach the listener.
        checkbox.setChecked(namedBoolean.getVal());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BooleanValueSelectorView.this.namedBoolean.setVal(isChecked);
                if (listener != null) {
                    listener.onBooleanValueSelected(BooleanValueSelectorView.this.namedBoolean, buttonView);
                }
            }
        });
    }

    /**
     * Requires setNamedBoolean to have run first. A change in checked state here also fires the
     * listener.
     */
    public void setValue(boolean value) {
        namedBoolean.setVal(value);
        checkbox.setChecked(namedBoolean.getVal());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the checkbox is disabled, not this frame; the label colour signals the state.
        checkbox.setEnabled(enabled);

        if (enabled) {
            label.setTextColor(getResources().getColor(R.color.gray));
        } else {
            label.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        }
    }

    /**
     * Makes the reason text visible; nothing here hides it again.
     */
    public void setReason(String text){
        reason.setText(text);
        reason.setVisibility(VISIBLE);
    }

    public OnBooleanValueSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnBooleanValueSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnBooleanValueSelectedListener {
        void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView);
    }
}
