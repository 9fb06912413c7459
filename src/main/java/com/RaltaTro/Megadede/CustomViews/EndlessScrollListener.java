package com.RaltaTro.Megadede.CustomViews;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pages in more data as the list scrolls: once the last visible item is within visibleThreshold of
 * the end, onLoadMore is called once and no more calls follow until the item count grows.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 3;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    // Swipe-to-refresh layout, only enabled while the list is at the top
    private SwipeRefreshLayout mSwipeLayout;
    private int mExpectedVisiblePosition = 0;

    RecyclerView.LayoutManager mLayoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager,
                                             SwipeRefreshLayout mRefreshLayout) {
        this.mLayoutManager = layoutManager;
        this.mSwipeLayout = mRefreshLayout;
    }

    /**
     * No swipe layout is given, so onScrollStateChanged never toggles refresh.
     */
    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        this.mSwipeLayout = null;
    }

    public EndlessScrollListener(LinearLayoutManager layoutManager,
                                             SwipeRefreshLayout mSwipeLayout) {
        this.mLayoutManager = layoutManager;
        this.mSwipeLayout = mSwipeLayout;
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager,
                                             SwipeRefreshLayout mRefreshLayout) {
        this.mLayoutManager = layoutManager;
        this.mSwipeLayout = mRefreshLayout;
    }

    /**
     * Returns the largest of the per-span last positions, e.g. {7, 9, 8} gives 9; an empty array
     * gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager, so grids take this branch too.
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        // If the total item count dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // An emptied list goes back to waiting, and the first load that brings items in clears
            // the flag below; a drop to a nonzero count keeps the current flag.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            // The page passed is already incremented, so the first call gets startingPageIndex +
            // 1.
            onLoadMore(currentPage, totalItemCount);
            // Blocks further calls until the item count rises above previousTotalItemCount.
            loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);

    // Enables the refresh layout only when the expected item is fully visible at the top
    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        // When scroll stop check if you've reached the top
        super.onScrollStateChanged(view, newState);
        // Staggered layouts return here, so they never toggle the swipe layout.
        if (!(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        // If we find the first row of items and values are not null
        int firstCompletelyVisibleItemPosition = ((LinearLayoutManager) view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // -1 means no item is fully visible, and then the layout keeps its current state; with the
        // expected position 0, refresh is enabled only while the first item is fully shown.
        if (firstCompletelyVisibleItemPosition != -1 && mSwipeLayout != null) {
            mSwipeLayout.setEnabled(firstCompletelyVisibleItemPosition == mExpectedVisiblePosition);
        }
    }
}
