package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, raises the span count so that each column's width comes closest to the content
 * width divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * Held weakly and cleared on detach, so the manager does not keep a detached RecyclerView alive.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;
  /**
   * Mirrors the superclass span count; the setSpanCount override keeps the two equal.
   */
  protected int spanCount;
  /**
   * The count given to the constructor, the base of every calculation.
   */
  protected final int requestedSpanCount;

  public ColumnGridLayoutManager(Context c, int spanCount)
  {
    super(c, spanCount);
    requestedSpanCount = spanCount;
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * Returns the given count unless the view is attached, laid out and on a large screen. Only the
   * given count through count + 8 are tried, so the result is never below it.
   */
  protected final int calculateSpanCount(int spanCount)
  {
    RecyclerView rv = recyclerViewRef.get();
    if (rv == null)
      return spanCount;
    if (rv.getWidth() == 0)
    {
      // recyclerView not laid out yet
      rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
      return spanCount;
    }
    Context c = rv.getContext();
    if (ScreenUtils.isLargeScreen(c))
    {
      // pick the span count whose column width is closest to the ideal column width
      int rvw = rv.getWidth();
      int ecw = ScreenUtils.getContentWidth(c);
      // Example: view width 1000, content width 600, base 2 gives an ideal of 300. Two columns are
      // 500 wide (diff 200), three are 333 (diff 33), four are 250 (diff 50), so the loop stops
      // and picks 3.
      int idealColumnWidth = ecw / spanCount;
      int bestSpanCount = spanCount;
      // Starts at MAX_VALUE, so the first candidate is always taken.
      int minDiff = Integer.MAX_VALUE;
      int prevDiff = Integer.MAX_VALUE;
      // try at most 9 span counts
      int n = 9;
      for (int i = 0; i < n; i++)
      {
        int sc = spanCount + i;
        int cw = rvw / sc;
        int diff = Math.abs(cw - idealColumnWidth);
        if (diff < minDiff)
        {
          minDiff = diff;
          bestSpanCount = sc;
        }
        else if (diff > prevDiff)
        {
          // the difference grows again, no better span count follows
          break;
        }
        prevDiff = diff;
      }
      return bestSpanCount;
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    // The requested count is the base, so reattaching gives the same count again.
    setSpanCount(calculateSpanCount(requestedSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // Removed before recomputing, so it runs once. If the width is still 0, calculateSpanCount
      // registers a new listener.
      // removeOnGlobalLayoutListener exists only from API 16; older versions have only the
      // deprecated name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

      GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
      int spanCount = calculateSpanCount(requestedSpanCount);
      glm.setSpanCount(spanCount);
    }
  }
}
