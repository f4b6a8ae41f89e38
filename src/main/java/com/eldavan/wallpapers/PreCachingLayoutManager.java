package com.eldavan.wallpapers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * LayoutManager which supports a fixed amount of extra layout space for pre-caching items of the
 * {@link RecyclerView}.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

  private int extraLayoutSpace = -1;

  public PreCachingLayoutManager(int extraLayoutSpace) {
    this.extraLayoutSpace = extraLayoutSpace;
  }

  @Override
  public final int b(RecyclerView.t state) {
    // Only a positive extraLayoutSpace overrides; -1 or 0 falls back to the superclass result.
    if (extraLayoutSpace > 0) {
      return extraLayoutSpace;
    }
    return super.b(state);
  }
}
