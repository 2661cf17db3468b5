package com.ixvomex.dalexapps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, adds columns so that each cell keeps about the screen width
 * divided by the base span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Copy of the span count set last from outside. The widened count goes to GridLayoutManager
     * alone, so each attach starts its computation from the base count again.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        int newSpanCount = spanCount;
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // Laying out the RV has not quite finished;
                // We will not have the final width until it's done.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new GlobalLayoutSpanListener(recyclerView));
            } else if (DisplayUtils.isTablet(recyclerView.getContext())) {
                // We're on a tablet.
                // Try adding one more column at a time and keep the count
                // whose cell width comes closest to the screen width divided
                // by the base count. Stop once the difference grows again.
                final int width = recyclerView.getWidth();
                // Must be above zero, or the division below throws ArithmeticException.
                final int baseRowCount = newSpanCount;
                final int baseRowWidth = DisplayUtils.getScreenWidth(
                        recyclerView.getContext()) / baseRowCount;
                int cachedDelta = Integer.MAX_VALUE;
                int cachedValue = baseRowCount;
                int lastDelta = Integer.MAX_VALUE;
                // Tries at most 8 extra columns. With a screen of 800 and base 2 the target is
                // 400; at RV width 1600, deltas 400, 133, 0 and 80 give 4 columns.
                for (int i = 0; i < 9; i++) {
                    final int delta = Math.abs(width / (baseRowCount + i) - baseRowWidth);
                    if (delta < cachedDelta) {
                        cachedDelta = delta;
                        cachedValue = baseRowCount + i;
                    } else if (delta > lastDelta) {
                        // The difference is growing again; the best count was found.
                        break;
                    }
                    lastDelta = delta;
                }
                newSpanCount = cachedValue;
            }
        }

        return newSpanCount;
    }

    protected final class GlobalLayoutSpanListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView rv;

        public GlobalLayoutSpanListener(RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once. computeSpanCount registers a new listener
            // if the width is still 0.
            final View view = rv;
            // removeOnGlobalLayoutListener exists only from API 16; older versions have only the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Layout has finished, so the width of the RecyclerView is known.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
