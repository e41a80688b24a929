package com.belrazo.binder.ui.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.Page;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Loads images into views with Glide: page thumbnails and page images from their downloaded files,
 * avatars by URL, local image files at a given size, and plain resources.
 */
public class ImageLoader {

    public static void loadThumbnail(Page page, ImageView view) {
        loadThumbnail(page, view, 0);
    }

    /**
     * The page's downloaded thumbnail, or placeholder (0 for none) while it has none.
     */
    public static void loadThumbnail(Page page, ImageView view, int placeholder) {
        loadFile(view, page != null ? page.getThumbnailPath() : null, placeholder);
    }

    /**
     * The page's downloaded full image, else its thumbnail.
     */
    public static void loadPageImage(Page page, ImageView view) {
        if (page == null) {
            return;
        }
        String path = page.getBackgroundPath();
        loadFile(view, isFile(path) ? path : page.getThumbnailPath(), 0);
    }

    /**
     * A local image file scaled to width x height; placeholder and error are resources or 0.
     */
    public static void displayImage(String path, int placeholder, int error, int width, int height, ImageView view) {
        if (view == null) {
            return;
        }
        RequestOptions options = new RequestOptions();
        if (placeholder != 0) {
            options = options.placeholder(placeholder);
        }
        if (error != 0) {
            options = options.error(error);
        }
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        Glide.with(view.getContext()).load(isFile(path) ? new File(path) : null).apply(options).into(view);
    }

    public static void loadResource(ImageView view, int resId) {
        if (view != null) {
            Glide.with(view.getContext()).load(resId).into(view);
        }
    }

    public static void loadImage(ImageView view, int placeholder, String url) {
        if (view == null) {
            return;
        }
        Object model = isFile(url) ? new File(url) : (TextUtils.isEmpty(url) ? null : url);
        Glide.with(view.getContext()).load(model)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder)).into(view);
    }

    private static void loadFile(ImageView view, String path, int placeholder) {
        if (view == null) {
            return;
        }
        RequestOptions options = placeholder != 0 ? new RequestOptions().placeholder(placeholder).error(placeholder)
                : new RequestOptions();
        Glide.with(view.getContext()).load(isFile(path) ? new File(path) : null).apply(options).into(view);
    }

    private static boolean isFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
