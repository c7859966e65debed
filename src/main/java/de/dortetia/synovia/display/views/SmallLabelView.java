/*
 * Builds a vertical stack with a small grey label on top and a row below holding a large black
 * value and a small grey unit. Each setter changes the text of just one of the three fields.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A value of a dock panel: a small label above, the value and its unit below. */
public class SmallLabelView extends LinearLayout {
    public final TextView labelView;
    public final TextView valueView;
    public final TextView unitView;

    public SmallLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        labelView.setTextColor(Color.DKGRAY);
        addView(labelView);
        LinearLayout row = new LinearLayout(context);
        // The bottom gravity sets the 10 sp unit level with the bottom of the 18 sp value, not its
        // top.
        row.setGravity(Gravity.BOTTOM);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        valueView.setTextColor(Color.BLACK);
        unitView = new TextView(context);
        unitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        unitView.setTextColor(Color.DKGRAY);
        // The 4 is in raw pixels, not dp, so the gap between value and unit shrinks on denser
        // screens.
        unitView.setPadding(4, 0, 0, 0);
        row.addView(valueView);
        row.addView(unitView);
        addView(row);
    }

    /**
     * This writes the value, not the label, so callers that treat the view as a plain text field
     * update the number.
     */
    public void setText(CharSequence text) {
        valueView.setText(text);
    }

    public void setLabelText(CharSequence text) {
        labelView.setText(text);
    }

    public void setLabelText(int resId) {
        labelView.setText(resId);
    }

    public void setUnitText(CharSequence text) {
        unitView.setText(text);
    }
}
