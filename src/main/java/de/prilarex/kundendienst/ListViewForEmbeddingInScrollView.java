/*
 * ListView that measures itself at the height of all its rows instead of scrolling, so it can sit
 * inside a ScrollView; only onMeasure differs from the base class, and the shift keeps the size
 * clear of the two top bits MeasureSpec uses for the mode.
 */
package de.prilarex.kundendienst;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListViewForEmbeddingInScrollView extends ListView {

    /**
     * The three constructors pass through, so the view can be built in code or inflated from XML
     * with or without a style.
     */
    public ListViewForEmbeddingInScrollView(Context context) {
        super(context);
    }

    public ListViewForEmbeddingInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewForEmbeddingInScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with the largest possible height so every item is laid out inside the scroll view
        int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
