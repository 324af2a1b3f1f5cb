package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldatro.americanbbw.R;

/**
 * ListView with pull-to-load: an upward swipe at the end calls bottomPullListener and a downward
 * swipe at the top calls topPullListener, with a loader shown as footer or header meanwhile.
 */
public class exListView extends ListView {
    private float touchDownY = 0;
    private float touchUpY = 0;
    /**
     * These three are cached from onScroll so the touch handler can tell whether the list sits at
     * its top or bottom.
     */
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;

    /**
     * Set when a pull fires; cleared by hideHeaderLoader, hideFooterLoader and showFooterEnd.
     */
    private boolean loadingMore = false;

    private exLoader headerLoader;
    private exLoader footerLoader;

    private OnBottomPullListener bottomPullListener;
    private OnTopPullListener topPullListener;
    private OnScrollStopListener scrollStopListener;

    private Runnable removeHeaderRunnable = new RemoveHeaderTask();
    private Runnable removeFooterRunnable = new RemoveFooterTask();
    private ScrollStopTask scrollStopRunnable = new ScrollStopTask();

    /**
     * Runs the loader timeouts and the scroll-stop delay on the thread that created the view.
     */
    private Handler handler = new Handler();

    private LayoutInflater inflater;
    private exListView listView;

    public exListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        listView = this;

        // Make divider height 0
        setDivider(null);
        setDividerHeight(0);

        // Initialize LayoutInflater
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * Installed only when a pull listener is set; each call replaces the touch and scroll
     * listeners. Without a pull listener onScroll never runs, so onScrollStopped never fires.
     */
    private void setupListeners(){

        // Listen for taps/swipes within the ListView to check for bottom/top pull events
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        touchDownY = event.getY();

                        // Can always clear this here
                        touchUpY = 0;
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    {
                        touchUpY = event.getY();
                        float touchDiff = Math.abs(touchDownY - touchUpY);
                        // Counts as a swipe if the finger moved at all with a nonzero release
                        // position, or moved over 10 px while no load is pending.
                        if ((touchUpY != 0 && touchDownY != touchUpY) || (touchDiff > 10 && !loadingMore)) {
                            // We have swipe action - check direction (UP = down)
                            if (touchDownY > touchUpY) {
                                // At the bottom when first plus visible equals total, e.g. 15 + 5
                                // = 20. Any footer, loader or end marker, blocks the pull.
                                if (firstVisibleItem + visibleItemCount == totalItemCount && bottomPullListener != null && getFooterViewsCount() == 0) {
                                    loadingMore = true;
                                    showFooterLoader();
                                    bottomPullListener.onBottomPulled();
                                    // Consuming the release keeps the ListView from handling it
                                    // too.
                                    return true;
                                }
                            } else if (touchDownY < touchUpY) {
                                // Any header, including the end marker from showHeaderEnd, blocks
                                // further top pulls.
                                if (firstVisibleItem == 0 && getHeaderViewsCount() == 0 && topPullListener != null) {
                                    loadingMore = true;
                                    showHeaderLoader();
                                    topPullListener.onTopPulled();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                return false;
            }
        });

        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                exListView.this.firstVisibleItem = firstVisibleItem;
                exListView.this.visibleItemCount = visibleItemCount;
                exListView.this.totalItemCount = totalItemCount;

                if (scrollStopListener != null) {
                    handler.removeCallbacks(scrollStopRunnable);
                    // Each scroll pushes the callback back, so onScrollStopped fires 300 ms after
                    // the last onScroll.
                    handler.postDelayed(scrollStopRunnable, 300);
                }
            }
        });
    }

    public void setBottomPullListener (OnBottomPullListener onBottomPullListener) {
        bottomPullListener = onBottomPullListener;
        setupListeners();
    }

    public void setTopPullListener (OnTopPullListener onTopPullListener) {
        topPullListener = onTopPullListener;
        setupListeners();
    }

    public void setScrollStopListener(OnScrollStopListener onScrollStopListener) { scrollStopListener = onScrollStopListener; }

    /**
     * Only the loader footer is removed first; other footers stay, so the new layout is added
     * after them.
     */
    public void setFooterLayout(int layoutId) {
        // Remove existing footer
        if (getFooterViewsCount() > 0) {
            // Hide loading icon (which removes footer)
            if (footerLoader != null)
                removeFooterView(footerLoader);
        }

        // Inflate footer layout
        View vCustom = inflater.inflate(layoutId, null);
        if (vCustom != null) {
            listView.addFooterView(vCustom);
        }
    }

    public void showHeaderLoader() {

        if(listView.getHeaderViewsCount() == 0) {
            if (headerLoader == null)
                headerLoader = (exLoader)inflater.inflate(R.layout.ex_loader, null);
            listView.addHeaderView(headerLoader);

            // Remove this after 10 seconds
            handler.postDelayed(removeHeaderRunnable, 10000);

            // Scroll to top (where header is)
            setSelection(0);
        }
    }

    public void hideHeaderLoader() {
        loadingMore = false;
        if(headerLoader != null && listView.getHeaderViewsCount() > 0) {
            listView.removeHeaderView(headerLoader);
            headerLoader = null;
            handler.removeCallbacks(removeHeaderRunnable);
        }
    }

    /**
     * Posts a new 10 s timeout on every call, even when a footer already exists; hideFooterLoader
     * cancels all pending ones.
     */
    public void showFooterLoader() {

        if (listView.getFooterViewsCount() == 0) {
            // Store inflated ex_loader in global variable so it can be disposed later on
            footerLoader = (exLoader)inflater.inflate(R.layout.ex_loader, null);

            // Add it to footer
            listView.addFooterView(footerLoader);
        }


        // Remove this after 10 seconds
        handler.postDelayed(removeFooterRunnable, 10000);

        // Scroll to bottom (i.e. make sure the loader is displayed
        setSelection(listView.getCount());
    }

    public void hideFooterLoader() {
        loadingMore = false;
        if(footerLoader != null && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerLoader);
            footerLoader = null;
            handler.removeCallbacks(removeFooterRunnable);
        }
    }

    public void showHeaderEnd(){
        // The loader header is removed first; the end marker is added only when no other header
        // is present, but top pulls stop either way.
        listView.hideHeaderLoader();
        if(listView.getHeaderViewsCount() == 0) {
            View partialView = inflater.inflate(R.layout.partial_end, listView, false);
            listView.addHeaderView(partialView);
        }

        // Stop listening to top pulls
        topPullListener = null;
    }

    public void showFooterEnd(){
        loadingMore = false;

        // Stop listening to bottom pulls
        bottomPullListener = null;

        // Removes only the loader footer; the end marker below is added regardless.
        if(listView.getFooterViewsCount() > 0) {
            // Hide loading icon (which removes footer)
            listView.hideFooterLoader();
        }

        View partialView = inflater.inflate(R.layout.partial_end, listView, false);
        listView.addFooterView(partialView);
    }

    @Override
    public void layoutChildren()
    {
        try
        {
            // Any exception from the base layout pass is dropped, and that pass ends early.
            super.layoutChildren();
        }
        catch (Exception ex){}
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // Removes the header loader when it is still shown after the timeout
    private class RemoveHeaderTask implements Runnable {

        @Override
        public void run() {
            hideHeaderLoader();
        }
    }

    // Removes the footer loader when it is still shown after the timeout
    private class RemoveFooterTask implements Runnable {

        @Override
        public void run() {
            hideFooterLoader();
        }
    }

    private class ScrollStopTask implements Runnable {

        @Override
        public void run() {
            scrollStopListener.onScrollStopped();
        }
    }

    // Listener interface used for bottom pull events
    public interface OnBottomPullListener {
        void onBottomPulled();
    }

    // Listener interface used for top pull events
    public interface OnTopPullListener {
        void onTopPulled();
    }

    // Listener interface used for scroll stop events
    public interface OnScrollStopListener {
        void onScrollStopped();
    }
}
