package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/**
 * Page and file facts for the file screens: display names, link pages (type 60) and their
 * addresses, local thumbnails, GIF playback, which pages rotate or take signatures, and the
 * address text of a picked location.
 */
public class FileUtils {

    /**
     * The file's name for a file; for a page, its own name or else its file's name.
     */
    public static String getDisplayName(EntityBase entity) {
        String name = null;
        if (entity instanceof BinderFile) {
            name = ((BinderFile) entity).getName();
        } else if (entity instanceof Page) {
            Page page = (Page) entity;
            name = page.getName();
            if (TextUtils.isEmpty(name) && page.getFile() != null) {
                name = page.getFile().getName();
            }
        }
        return name == null ? "" : name;
    }

    /**
     * The page's locally stored thumbnail as a drawable, or null when there is none.
     */
    public static Drawable getPageThumbnail(Page page) {
        if (page == null) {
            return null;
        }
        String path = page.getThumbnailPath();
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return new BitmapDrawable(BinderAppManager.getAppContext().getResources(), BitmapFactory.decodeFile(path));
    }

    public static boolean isLinkPage(Page page) {
        return page != null && page.getPageType() == 60;
    }

    /**
     * The web address of a link page; "" for other pages.
     */
    public static String getLinkUrl(Page page) {
        if (!isLinkPage(page)) {
            return "";
        }
        String url = page.getUrl();
        return url == null ? "" : url;
    }

    /**
     * The title a link page shows: its name.
     */
    public static String getLinkTitle(Page page) {
        return isLinkPage(page) ? page.getName() : "";
    }

    public static void copyAddress(Page page) {
        String url = getLinkUrl(page);
        if (!TextUtils.isEmpty(url)) {
            ClipboardUtils.copyToClipboard(BinderAppManager.getAppContext(), url);
        }
    }

    /**
     * Link pages hold an address, not a file, so they are not downloaded.
     */
    public static boolean isDownloadable(Page page) {
        return page != null && !isLinkPage(page);
    }

    /**
     * Only plain image pages (type 0) are rotated.
     */
    public static boolean canRotate(Page page) {
        return page != null && page.getPageType() == 0;
    }

    /**
     * Signatures go on document and image pages (type 0), not on media, web or special pages.
     */
    public static boolean canSignPage(Page page) {
        return page != null && page.getPageType() == 0 && !page.isSpecialPage();
    }

    /**
     * Files the file browser lets the user import: the kinds FileTypeUtils knows.
     */
    public static boolean isSupportedExtension(String ext) {
        return FileTypeUtils.getFileType("x." + ext) != FileTypeUtils.TYPE_OTHER;
    }

    public static void playGif(Page page, ImageView imageView) {
        if (page == null || imageView == null) {
            return;
        }
        String path = page.getBackgroundPath();
        Object model = !TextUtils.isEmpty(path) && new File(path).isFile() ? new File(path) : page.getUrl();
        Glide.with(imageView.getContext()).asGif().load(model).into(imageView);
    }

    /**
     * The text of a picked location: its title, else its caption, else its coordinates.
     */
    public static String getLocationAddress(MediaPickResult.PhotoItem item, Context context) {
        if (item == null) {
            return "";
        }
        if (!TextUtils.isEmpty(item.title)) {
            return item.title;
        }
        if (!TextUtils.isEmpty(item.caption)) {
            return item.caption;
        }
        return String.format(Locale.US, "%.6f, %.6f", item.latitude, item.longitude);
    }
}
