/*
 * Watches a RecyclerView that uses a LinearLayoutManager and, on each scroll, compares how far
 * down the visible items are with the item count, asking a subclass for the next page through
 * onLoadMore. loading starts true, so nothing is requested until the first items arrive and the
 * count rises past previousTotal. After each request it stays true until the list grows again.
 */
package com.daldeza.askme;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once the list is scrolled to within a few items of its end, then waits for the
 * list to grow before asking again.
 */
abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    // Items still below the screen when the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * Raised before each call, so the first onLoadMore receives 2.
     */
    private int currentPage = 1;

    EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // A count that does not rise, as after an empty page, leaves loading true, and no further
        // page is requested.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: with 20 items, 5 children on screen and the first visible at 13, 20 - 5 = 15 is
        // at most 13 + 2, so the next page is requested.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int currentPage);
}
