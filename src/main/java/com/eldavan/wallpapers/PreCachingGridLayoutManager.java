/*
 * A grid layout manager that returns a fixed extra layout space from b when the constructor's
 * value is positive. Its g result is the superclass result ANDed with predictiveAnimations, which
 * is always true.
 */
package com.eldavan.wallpapers;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * GridLayoutManager which supports a fixed amount of extra layout space for pre-caching items.
 */
public class PreCachingGridLayoutManager extends GridLayoutManager {

  private int extraLayoutSpace = -1;
  private boolean predictiveAnimations = true;

  public PreCachingGridLayoutManager(int spanCount, int extraLayoutSpace) {
    super(spanCount);
    this.extraLayoutSpace = extraLayoutSpace;
  }

  @Override
  public final int b(RecyclerView.t state) {
    // Zero or less defers to the superclass; for example, 600 makes b return 600 for every state.
    if (extraLayoutSpace > 0) {
      return extraLayoutSpace;
    }
    return super.b(state);
  }

  @Override
  public final boolean g() {
    return predictiveAnimations && super.g();
  }
}
