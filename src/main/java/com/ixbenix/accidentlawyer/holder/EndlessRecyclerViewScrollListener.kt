package com.ixbenix.accidentlawyer.holder

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Calls onLoadMore once the last rows come into view, and not again until more items have arrived.
// Works for the Linear and the Grid layout manager (a GridLayoutManager is a LinearLayoutManager).
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    private val visibleThreshold = 5
    private var currentPage = 1
    private var previousTotalItemCount = 0
    private var loading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        if (totalItemCount < previousTotalItemCount) {
            // Cleared (refresh), or the loading row went with nothing after it: wait for more items.
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) currentPage = 1
        } else if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= totalItemCount) {
            currentPage++
            onLoadMore(currentPage, totalItemCount)
            loading = true
            // Counted after the call, so a loading row it adds is not taken for new items.
            previousTotalItemCount = layoutManager.itemCount
        }
    }
}
