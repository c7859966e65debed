/*
 * A compound widget that shows a label, a value and a unit. It inflates its own child layout after
 * XML inflation and keeps the label and value strings in fields, so defaults appear at once and
 * the setters can keep field and view in step. It also keeps two Paint objects whose color and
 * size follow the text-color and big-text-size setters, and it can swap its text and background
 * colors for an inverted look.
 */
package de.dortetia.synovia.display.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dortetia.synovia.sailtimer.R;

/**
 * View to show data elements
 */
public class GoToLabelView extends LinearLayout {

    public TextView labelView, valueView, unitView;
    /**
     * Placeholders shown right after inflation, until the setters replace them.
     */
    public String labelText = "None";
    public String text = "123.4";
    public Paint bigPaint;
    public Paint smallPaint;

    /**
     * setScreenInvers swaps this pair of colors.
     */
    public int textColor = Color.DKGRAY;
    public int backgroundColor = Color.LTGRAY;

    public GoToLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        smallPaint = new Paint();
        smallPaint.setAntiAlias(true);
        smallPaint.setTextSize(32);
        smallPaint.setColor(Color.BLACK);
        smallPaint.setTextAlign(Paint.Align.LEFT);

        bigPaint = new Paint();
        bigPaint.setAntiAlias(true);
        bigPaint.setTextSize(160);
        bigPaint.setColor(Color.BLACK);
        bigPaint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    public void onFinishInflate () {
        super.onFinishInflate();

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, so the child views exist for the lookups that follow.
        li.inflate(R.layout.goto_element, this);

        labelView = findViewById(R.id.small_label);
        valueView = findViewById(R.id.small_value);
        unitView = findViewById(R.id.small_unit);

        // Only labelView is checked; valueView is assumed to come from the same layout.
        if(null != labelView) {
            labelView.setText(labelText);
            valueView.setText(text);
        }
    }

    /**
     * Every setter dereferences a child view, so it must not run before onFinishInflate.
     */
    public void setLabelText(String l) {
        labelText = l;
        labelView.setText(labelText);
    }

    /**
     * Unlike the String overload, this one leaves labelText unchanged.
     */
    public void setLabelText(int resource) {
        labelView.setText(resource);
    }

    public void setText(String s) {
        text = s;
        valueView.setText(text);
    }

    public void setBigTextSize(int TextSize) {
        bigPaint.setTextSize(TextSize);
        // The same number is used in pixels for the Paint but in scaled sp units for the TextView.
        valueView.setTextSize(TextSize);
        requestLayout();
        invalidate();
    }

    public void setUnitText(String uText) {
        unitView.setText(uText);
        requestLayout();
        invalidate();
    }

    public void setUnitTextSize(int TextSize){
        unitView.setTextSize(TextSize);
        requestLayout();
        invalidate();
    }

    public void setBigTextLines(int Lines){
        valueView.setLines(Lines);
        unitView.setLines(Lines);
        requestLayout();
        invalidate();
    }

    /**
     * With inv true, text is drawn in light gray on a dark gray background; with false, it is the
     * reverse.
     */
    public void setScreenInvers(boolean inv) {
        if(inv) {
            setTextColor(backgroundColor);
            setBackgroundColor(textColor);
        }
        else {
            setTextColor(textColor);
            setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Only the two Paint objects are recolored; the TextViews keep their own colors.
     */
    public void setTextColor(int n) {
        smallPaint.setColor(n);
        bigPaint.setColor(n);
        invalidate();
    }
}
