package com.miravio.beporsim.ui.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView that reports to a SwipeListener. Its rows have only a front view, so a tap on a row
 * is reported as a click on the front view.
 */
public class SwipeListView extends ListView {

    private SwipeListener swipeListener;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list sets its own item click listener. A later setOnItemClickListener call would
        // replace it and stop the front-view reports. Taps report nothing until a listener is set.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeListener != null) swipeListener.onClickFrontView(position);
            }
        });
    }

    public void setSwipeListViewListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }
}
