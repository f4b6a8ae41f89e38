/*
 * Uses one preferences file and a single editor created in the constructor. saveFavorites replaces
 * the whole stored list at once. Reads decode a JSON array of the element class and copy it into a
 * fresh ArrayList.
 */
package com.eldavan.wallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldavan.wallpapers.model.Album;
import com.eldavan.wallpapers.model.Wallpaper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's store "Eldavan_Wallpapers": the favorite wallpapers and the drawer menu, each kept as
 * JSON.
 */
public final class WallpaperStore {

    private static final String FAVORITES = "favoriteWallpapers";

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    private final Gson gson = new Gson();

    public WallpaperStore(Context context) {
        preferences = context.getSharedPreferences("Eldavan_Wallpapers", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * A new list in stored order on each call; empty when none are stored.
     */
    public List<Wallpaper> getFavorites() {
        return read(FAVORITES, Wallpaper[].class);
    }

    public void saveFavorites(List<Wallpaper> favorites) {
        editor.putString(FAVORITES, gson.toJson(favorites));
        // commit writes synchronously, so a getFavorites call that follows already sees the new
        // list.
        editor.commit();
    }

    /**
     * The drawer rows SplashActivity stored under "albums".
     */
    public List<Album> getAlbums() {
        return read("albums", Album[].class);
    }

    private <T> List<T> read(String key, Class<T[]> type) {
        String json = preferences.getString(key, null);
        // Arrays.asList is fixed-size, so its elements are copied into an ArrayList that callers
        // may grow or shrink.
        return json == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(gson.fromJson(json, type)));
    }
}
