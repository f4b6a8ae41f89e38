/*
 * Callback that receives the adapter position of a tapped navigation row.
 */
package com.eldavan.wallpapers;

public interface OnRowSelectedListener {
    void onItemSelected(int position);
}
