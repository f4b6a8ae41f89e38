/*
 * Writes files under a test-chosen root, in a folder named by ServerConfig.bucketName, so each
 * object key becomes a relative path there. The builder methods return this, so calls chain.
 * standard builds the set start-up reads: one-line text markers, a header image and four photos.
 * Each photo is written twice: once under its thumbnails key, and once under the same key with
 * thumbnails replaced by original.
 */
package com.eldavan.wallpapers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.eldavan.wallpapers.app.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A bucket folder that a test fills, for the storage stand-in to serve.
 */
final class TestBucket {

    /**
     * The folder above the bucket folder, so a key resolves to root/bucketName/key.
     */
    final File root;

    TestBucket(File root) {
        this.root = root;
    }

    /**
     * The objects start-up reads, a Nature album and two "New" photos.
     */
    static TestBucket standard(File root) throws IOException {
        return new TestBucket(root)
                .text("navigationphotolastupdated/v1.txt", "1")
                .image("navigationheaderphoto/header.jpg", Color.BLUE)
                .text("languages/contentLanguageAuto/false.txt", "0")
                .text("contentlastupdated/c1.txt", "1")
                .photo("thumbnails/p1#New#sky_#CC-BY#BY-Ann#URL-https+cl++2sl+example.org#TAGS-blue+sea.jpg", Color.RED)
                .photo("thumbnails/p2#New#city_#CC-PD#BY-Bo#TAGS-night.jpg", Color.GREEN)
                .photo("thumbnails/Nature/n1#nature_#CC-BYSA#BY-Cem#TAGS-forest+green.jpg", Color.YELLOW)
                .photo("thumbnails/Nature/n2#nature_#CC-BYNC#BY-Dana#TAGS-sky.jpg", Color.CYAN);
    }

    TestBucket text(String key, String text) throws IOException {
        return bytes(key, text.getBytes(StandardCharsets.UTF_8));
    }

    TestBucket image(String key, int color) throws IOException {
        // Every image is a 40x30 JPEG of one flat colour, so tests can tell photos apart by any
        // pixel (p1 is red, n1 yellow).
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = file(key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return this;
    }

    /**
     * A thumbnail and its original.
     */
    TestBucket photo(String thumbnailKey, int color) throws IOException {
        // replace swaps every occurrence, so thumbnails/Nature/n1#nature_... is written a second
        // time as original/Nature/n1#nature_...
        return image(thumbnailKey, color).image(thumbnailKey.replace("thumbnails", "original"), color);
    }

    TestBucket bytes(String key, byte[] data) throws IOException {
        Files.write(file(key).toPath(), data);
        return this;
    }

    private File file(String key) {
        File file = new File(new File(root, ServerConfig.bucketName), key);
        // Creates nested key folders such as thumbnails/Nature; its result is not checked, so a
        // failure only shows when the write that follows fails.
        file.getParentFile().mkdirs();
        return file;
    }
}
