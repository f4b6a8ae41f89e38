/*
 * Feeds a RecyclerView navigation list from NavigationItem rows and keeps one row highlighted; the
 * row fourth from the end is a divider. Clicks and onBindViewHolder share selectedPosition,
 * selectedView and selectedTitle. A click moves the highlight and tells the OnRowSelectedListener.
 * Binding redraws the highlight on whichever recycled view now shows the selected position.
 * onCreateViewHolder must run before any bind or clearSelection, because it captures the Context
 * they use. Each row's icon and spacing come from matching its title against four label strings
 * once their sort prefixes are stripped.
 */
package com.eldavan.wallpapers;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldavan.wallpapers.util.WallpaperStore;

import java.util.ArrayList;

public final class NavDrawerAdapter extends RecyclerView.Adapter {

    private ArrayList<NavigationItem> items;
    /**
     * View and title of the highlighted row, plus its index in selectedPosition, where -1 means
     * none. The views belong to whichever holder last showed that row and are replaced when a
     * recycled holder rebinds it.
     */
    View selectedView;
    Context context;
    TextView selectedTitle;
    int selectedPosition = -1;
    /**
     * Given holder.e() after each click when non-null; when null, clicks only move the highlight.
     */
    OnRowSelectedListener listener;
    private ImageView selectedThumb;
    /**
     * Recounted from a fresh WallpaperStore on each bind of a non-divider row; only a positive
     * count picks the enabled favorites star.
     */
    private int favoriteCount;
    private WallpaperStore favoriteStore;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder
            (ViewGroup parent, int viewType) {
        final View row;

        // Kept for clearSelection, the click handler and onBindViewHolder, which all read colors
        // and resources through it.
        context = parent.getContext();

        // View types come from getItemViewType: 2 is the divider and 1 is any other row; any other
        // value leaves row null.
        if (viewType == 2) {
            row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_divider, parent, false);
        } else if (viewType == 1) {
            row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_row, parent, false);
        } else {
            row = null;
        }

        final NavRowHolder holder = new NavRowHolder(row);

        holder.itemView.setClickable(true);

        // The previously tracked row goes back to a white background and primary text color, and
        // then the clicked view becomes the tracked one. Its title color is not changed here; only
        // onBindViewHolder sets myPrimaryColor when it binds the selected position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (selectedView != null) {
                    selectedView.setSelected(false);
                    selectedView.setBackgroundResource(R.color.white);
                    selectedTitle.setTextColor(ContextCompat.getColor(context,
                            R.color.myTextPrimaryColor));
                }

                selectedPosition = holder.e();

                v.setSelected(true);
                v.setBackgroundResource(R.color.selected_gray);
                selectedView = v;
                selectedTitle = holder.titleView;

                // Called after the highlight has moved, so selectedPosition already holds the same
                // value the listener receives.
                if (listener != null) {
                    listener.onItemSelected(holder.e());
                }

            }

        });

        // Before Lollipop the rows take the row_selector drawable as their background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.setBackgroundResource(R.drawable.row_selector);
        }

        return holder;
    }

    /**
     * Does nothing when no row is selected. Otherwise it sets selectedPosition to
     * AdapterView.INVALID_POSITION (-1), restores the tracked view and title to their unselected
     * look, and passes -1 to d. selectedView and selectedTitle still point at the old views
     * afterwards.
     */
    public void clearSelection() {
        if (selectedPosition >= 0) {
            selectedPosition = AdapterView.INVALID_POSITION;
            selectedView.setSelected(false);
            selectedView.setBackgroundResource(R.color.white);
            selectedTitle.setTextColor(ContextCompat.getColor(context,
                    R.color.myTextPrimaryColor));

            d(-1);
        }
    }

    /**
     * Only records the position and passes it to d; the highlight itself is drawn when
     * onBindViewHolder next binds that position.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        d(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder
                                         nrh, int position) {

        NavRowHolder holder = (NavRowHolder) nrh;

        // Divider row
        boolean divider = position == getItemCount() - 4 ? true : false;

        // Uses the same divider index that getItemViewType marks as type 2, so with 10 items
        // position 6 is the divider. That row is not bound at all.
        if (!divider) {
            holder.titleView.setText(items.get(position).title);

            String favoritesStr;
            String settingsStr;
            String rateStr;
            String shareStr;

            favoriteStore =
                    new WallpaperStore(context);
            // A null favorites list counts as 0 favorites.
            if (favoriteStore.getFavorites() != null) {
                favoriteCount = favoriteStore.getFavorites().size();
            } else {
                favoriteCount = 0;
            }

            // Consider localization and removal of labels with AA- ZZ- prefixes
            String favorites = context.getString(R.string.nav_drawer_favorites);

            // Labels may carry a sort prefix that is removed before comparing. Favorites drops AA-
            // (3 chars), settings ZZ- (3), rate ZZZ- (4) and share ZZZZ- (5). A second check
            // removes a prefix of the same length written with Unicode escapes. For example, a
            // settings label of ZZ-Settings becomes Settings.
            if (favorites.startsWith("AA-")) {
                favoritesStr = favorites.substring(3);
            } else {
                favoritesStr = favorites;
            }

            if (favoritesStr.startsWith("\u0410\u0410-")) {
                favoritesStr = favoritesStr.substring(3);
            }

            String settings = context.getString(R.string.nav_drawer_settings);

            if (settings.startsWith("ZZ-")) {
                settingsStr = settings.substring(3);
            } else {
                settingsStr = settings;
            }

            if (settingsStr.startsWith("\u042f\u042f-")) {
                settingsStr = settingsStr.substring(3);
            }

            String rate = context.getString(R.string.nav_drawer_rate);

            if (rate.startsWith("ZZZ-")) {
                rateStr = rate.substring(4);
            } else {
                rateStr = rate;
            }

            if (rateStr.startsWith("\u042f\u042f\u042f-")) {
                rateStr = rateStr.substring(4);
            }

            String share = context.getString(R.string.nav_drawer_share);

            if (share.startsWith("ZZZZ-")) {
                shareStr = share.substring(5);
            } else {
                shareStr = share;
            }

            if (shareStr.startsWith("\u042f\u042f\u042f\u042f-")) {
                shareStr = shareStr.substring(5);
            }

            // The row's trimmed title is checked against settings, then rate, share and favorites;
            // any other title is a content row. Item titles must equal the prefix-free label text
            // to get the special icons.
            String currentTitle = holder.titleView.getText().toString().trim();

            if (currentTitle.equals(settingsStr.trim())) {
                // Special rows show a built-in icon at its natural size (WRAP_CONTENT), with both
                // spacer boxes at emptybox_width3.
                holder.thumbView.setImageResource(R.drawable.ic_settings);
                holder.emptyBox.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width3);
                holder.emptyBox2.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width3);
                holder.thumbView.getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.thumbView.getLayoutParams().width =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (currentTitle.equals(rateStr.trim())) {
                holder.thumbView.setImageResource(R.drawable.ic_star_rate);
                holder.emptyBox.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width3);
                holder.emptyBox2.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width3);
                holder.thumbView.getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.thumbView.getLayoutParams().width =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (currentTitle.equals(shareStr.trim())) {
                holder.thumbView.setImageResource(R.drawable.ic_share);
                holder.emptyBox.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width3);
                holder.emptyBox2.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width3);
                holder.thumbView.getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.thumbView.getLayoutParams().width =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (currentTitle.equals(favoritesStr.trim())) {
                // Favorites uses the wider emptybox_width4 spacers and an enabled or disabled
                // star, depending on whether any favorites are stored.
                if (favoriteCount > 0) {
                    holder.thumbView.setImageResource(R.drawable.star_border_enabled2);
                } else {
                    holder.thumbView.setImageResource(R.drawable.star_border_disabled2);
                }
                holder.emptyBox.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width4);
                holder.emptyBox2.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width4);
                holder.thumbView.getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.thumbView.getLayoutParams().width =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                // Content rows find a drawable in this package by the item's imageName, so
                // imageName abc resolves to the package name plus :drawable/abc. They use fixed
                // imageview_width by imageview_height thumbnails with emptybox_width1 spacers.
                int imageResource = context.getResources().getIdentifier
                        (context.getPackageName() + ":drawable/" +
                                items.get(position)
                                        .imageName, null, null);
                holder.thumbView.setImageResource(imageResource);
                holder.emptyBox.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width1);
                holder.emptyBox2.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.emptybox_width1);
                holder.thumbView.getLayoutParams().height = (int) context.getResources()
                        .getDimension(R.dimen.imageview_height);
                holder.thumbView.getLayoutParams().width = (int) context.getResources()
                        .getDimension(R.dimen.imageview_width);
            }

            // Restores the highlight on recycled views. When this holder now shows the selected
            // position, the previously tracked view is reset first; that view may belong to
            // another holder or to this one. This holder's views then become the tracked ones and
            // get the gray background and a myPrimaryColor title.
            if (selectedPosition == position) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    selectedView.setBackgroundResource(R.color.white);
                }
                if (selectedTitle != null) {
                    selectedTitle.setTextColor(ContextCompat.getColor(context,
                            R.color.myTextPrimaryColor));
                }

                selectedPosition = position;
                selectedView = holder.itemView;
                selectedTitle = holder.titleView;
                selectedThumb = holder.thumbView;

                selectedView.setSelected(true);
                selectedView.setBackgroundResource(R.color.selected_gray);

                selectedTitle.setTextColor(ContextCompat.getColor(context,
                        R.color.myPrimaryColor));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the divider check in onBindViewHolder. With fewer than four items the index
        // is negative, so every row is type 1.
        if (position == getItemCount() - 4) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever rows shift.
        return position;
    }

    /**
     * Looks up the four child views once for each created row; on the divider row these fields are
     * never read, because onBindViewHolder skips it.
     */
    public static final class NavRowHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView thumbView;
        public LinearLayout emptyBox;
        public LinearLayout emptyBox2;

        public NavRowHolder(View itemView) {
            super(itemView);
            emptyBox = (LinearLayout) itemView.findViewById(R.id.emptybox);
            emptyBox2 = (LinearLayout) itemView.findViewById(R.id.emptybox2);
            titleView = (TextView) itemView.findViewById(R.id.title);
            thumbView = (ImageView) itemView.findViewById(R.id.nav_thumbnail);

        }

    }

    public NavDrawerAdapter(ArrayList<NavigationItem> items) {
        // Keeps the caller's own list rather than a copy, so later changes to it appear in the
        // next count or bind.
        this.items = items;
    }

}
