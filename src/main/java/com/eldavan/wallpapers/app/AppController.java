/*
 * The platform creates it before any activity; it stores itself for getInstance and sets up the
 * storage region. The loader and the store are built on first request under the instance's lock,
 * so every caller shares one of each. The static lists are plain fields that screens assign and
 * read directly.
 */
package com.eldavan.wallpapers.app;

import android.app.Application;
import android.content.Context;

import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.io.File;
import java.util.List;

/**
 * The application: holds the image loader, the app's store and the photo lists shared between the
 * grid and the detail screens.
 */
public class AppController extends Application {

    /**
     * featured: the similar images opened from a detail page; albumPhotos: the photos of the grid
     * shown last; recent: the photos of the last search; popular: the "New" photos.
     */
    public static List<Wallpaper> featured;
    public static List<Wallpaper> albumPhotos;
    public static List<Wallpaper> recent;
    public static List<Wallpaper> popular;

    private static AppController instance;

    private ImageLoader imageLoader;
    private WallpaperStore wallpaperStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        // The splash screen lists the bucket before any screen has configured the region.
        CloudStorageApp.configureRegion(this);
    }

    /**
     * Locks the class, while the two getters lock the instance, so these calls never wait on each
     * other.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // The single loader keeps its disk cache in the "wallpapers" cache folder.
            imageLoader = new ImageLoader(getCacheFile(this, "wallpapers"));
        }
        return imageLoader;
    }

    public synchronized WallpaperStore getWallpaperStore() {
        if (wallpaperStore == null) {
            wallpaperStore = new WallpaperStore(this);
        }
        return wallpaperStore;
    }

    /**
     * A folder of the app's cache: "temp" for the wallpaper file handed to other apps,
     * "wallpapers" for the image cache.
     */
    public static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }
}
