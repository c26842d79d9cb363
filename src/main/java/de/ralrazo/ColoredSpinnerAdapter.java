/*
 * ArrayAdapter for spinners that paints the text of the item at position 0 in a configurable
 * color. Each constructor forwards to the matching ArrayAdapter constructor. The variants that
 * take a trailing highlightColor also replace the default color.
 */
package de.ralrazo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ColoredSpinnerAdapter<T> extends ArrayAdapter<T> {
    /**
     * ARGB value handed to TextView.setTextColor, used when no highlightColor is passed to the
     * constructor.
     */
    private int mHighlightColor = 0xFFFF8888;

    public ColoredSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ColoredSpinnerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public ColoredSpinnerAdapter(Context context, int resource, int textViewResourceId, int highlightColor) {
        super(context, resource, textViewResourceId);
        mHighlightColor = highlightColor;
    }

    public ColoredSpinnerAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ColoredSpinnerAdapter(Context context, int resource, int textViewResourceId, List<T> objects, int highlightColor) {
        super(context, resource, textViewResourceId, objects);
        mHighlightColor = highlightColor;
    }

    public ColoredSpinnerAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ColoredSpinnerAdapter(Context context, int resource, int textViewResourceId, T[] objects, int highlightColor) {
        super(context, resource, textViewResourceId, objects);
        mHighlightColor = highlightColor;
    }

    public ColoredSpinnerAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public ColoredSpinnerAdapter(Context context, int resource, List<T> objects, int highlightColor) {
        super(context, resource, objects);
        mHighlightColor = highlightColor;
    }

    public ColoredSpinnerAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public ColoredSpinnerAdapter(Context context, int resource, T[] objects, int highlightColor) {
        super(context, resource, objects);
        mHighlightColor = highlightColor;
    }

    private int getHighlightColor() {
        return mHighlightColor;
    }

    private void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

    /**
     * In a Spinner, getView builds the closed-state view. Dropdown rows come from getDropDownView,
     * which is not overridden here, so they keep the default text color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and fills in its text. The instanceof check
        // skips rows whose root is not a TextView, for example when textViewResourceId points
        // inside a larger layout.
        View v = super.getView(position, convertView, parent);

        // the first entry is drawn in the highlight color
        if (position == 0 && v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(getHighlightColor());
        }

        return v;
    }
}
