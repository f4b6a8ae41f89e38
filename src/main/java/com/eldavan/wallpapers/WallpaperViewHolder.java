/*
 * Holds the child views of one grid item, found by id once when the holder is built, so binding
 * code can reach them through public fields without repeated lookups. Each field is typed to the
 * widget class its id is cast to.
 */
package com.eldavan.wallpapers;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldavan.wallpapers.model.Wallpaper;

import java.util.ArrayList;
import java.util.List;

public final class WallpaperViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView headerText;
    public TextView photoTitle;
    public ImageView favImage;
    public ImageView favAutoSetting;
    public SwitchCompat favoriteHeaderSwitch;
    public RelativeLayout textContainer;
    public CardView cardView;
    public CardView updateCardView;
    public RelativeLayout adContainer;
    private List<Wallpaper> items = new ArrayList<>();

    /**
     * Every lookup runs against the given item view; an id missing from that layout leaves its
     * field null, so callers must check before use, and a different widget class under an id
     * throws ClassCastException.
     */
    public WallpaperViewHolder(View itemView) {
        super(itemView);

        headerText = (TextView) itemView.findViewById(R.id.gridHeaderText);
        favAutoSetting = (ImageView) itemView.findViewById(R.id.fav_auto_setting);
        favoriteHeaderSwitch = (SwitchCompat) itemView.findViewById(R.id.favoriteHeaderSwitch);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        photoTitle = (TextView) itemView.findViewById(R.id.phototitle);
        favImage = (ImageView) itemView.findViewById(R.id.fvrimg);
        textContainer = (RelativeLayout) itemView.findViewById(R.id.textContainer);
        cardView = (CardView) itemView.findViewById(R.id.card_view);
        updateCardView = (CardView) itemView.findViewById(R.id.update_card_view);
        adContainer = (RelativeLayout) itemView.findViewById(R.id.adView);

    }
}
