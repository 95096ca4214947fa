package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Un GridLayoutManager che calcola il numero di colonne
 * in modo tale che la larghezza delle colonne si avvicini
 * il più possibile a quella desiderata.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * columnCount is updated through the overridden setSpanCount. Because the computed span is
   * written back here, each recomputation starts from the previous result, not from the value
   * given to the constructor.
   */
  protected int columnCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int columnCount) {
      super(context, columnCount);
  }

  @Override
  public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.columnCount = spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
      super.onAttachedToWindow(recyclerView);
      recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
      setSpanCount(computeSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(recyclerView, recycler);
      recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * The count is returned unchanged when no view is attached, when its width is still unknown, or
   * when the screen is not wide.
   */
  protected final int computeSpanCount(int columnCount) {

      final RecyclerView recyclerView = this.recyclerViewRef.get();
      if (recyclerView == null) {
          return columnCount;
      }

      // Se la larghezza del recyclerView non è ancora nota,
      // il calcolo viene ripetuto dopo il layout.
      if (recyclerView.getWidth() == 0) {
          // The listener removes itself after the first layout and then recomputes, now with a
          // real width.
          recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                  new GlobalLayoutListener(recyclerView));
          return columnCount;
      }

      final Context context = recyclerView.getContext();
      if (DisplayUtils.isWideScreen(context)) {

          final int totalWidth = recyclerView.getWidth();
          // Example: screen 1200 and columnCount 3 give a desired width of 400. A view 1000 wide
          // gives 333 for 3 columns (diff 67) and 250 for 4 (diff 150). The difference grows, so
          // the result is 3.
          final int desiredColumnWidth = DisplayUtils.getScreenWidth(context) / columnCount;

          int desiredColumnCount = columnCount;
          int minSpacesDiff = Integer.MAX_VALUE;
          int currentSpacesDiff, prevTotalSpacesDiff = Integer.MAX_VALUE;

          // Prova fino a 9 numeri di colonne a partire da columnCount
          // e sceglie quello la cui larghezza si avvicina di più a quella desiderata.
          for (int i = 0; i < 9; ++i) {
              final int numColumns = columnCount + i;
              final int columnWidth = totalWidth / numColumns;
              currentSpacesDiff = Math.abs(columnWidth - desiredColumnWidth);
              if (currentSpacesDiff < minSpacesDiff) {
                  minSpacesDiff = currentSpacesDiff;
                  desiredColumnCount = numColumns;
              } else if (currentSpacesDiff > prevTotalSpacesDiff) {
                  // la differenza cresce: la migliore configurazione è già stata trovata
                  break;
              }
              prevTotalSpacesDiff = currentSpacesDiff;
          }
          return desiredColumnCount;
      } else {
          return columnCount;
      }
  }

  protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      public GlobalLayoutListener(RecyclerView recyclerView) {
          this.recyclerView = recyclerView;
      }

      @Override
      @SuppressWarnings("deprecation")
      public final void onGlobalLayout() {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
              recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
          ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                  computeSpanCount(columnCount));
      }
  }
}
