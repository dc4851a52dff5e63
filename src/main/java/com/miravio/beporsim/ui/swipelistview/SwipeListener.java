package com.miravio.beporsim.ui.swipelistview;

/**
 * What a SwipeListView reports: taps on a row's front or back view, and the swipe events of its
 * rows.
 */
public interface SwipeListener {

    /**
     * The SwipeListView shown calls only onClickFrontView, once for each row tap.
     */
    void onClickFrontView(int position);

    void onClickBackView(int position);

    void onClosed(int position, boolean fromRight);

    void onDismiss(int[] reverseSortedPositions);

    void onStartSwipe(int position, int action, boolean right);

    void onMove(int position, float x);

    void onListChanged();

    void onSelectionChanged(int position, boolean selected);

    void onOpened(int position, boolean toRight);
}
