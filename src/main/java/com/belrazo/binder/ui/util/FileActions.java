package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Download and share of a binder file: which form of the file to fetch (its original resource,
 * or its pages with their annotations), and opening the fetched link.
 */
public class FileActions {
    private static final String TAG = "FileActions";

    /**
     * The form the user chose; path is the download path of the item within its binder.
     */
    public interface Listener {
        void onPublicViewUrl(String path, PageResource resource);

        void onPagesPublicViewUrl(String path, List<Page> pages, boolean withAnnotations);
    }

    /**
     * The target is a file, a page or a feed with a file. A file with an original resource and
     * no annotations on its pages goes straight to the original; an annotated one lets the user
     * pick the original or the annotated pages; one without an original resource goes to its
     * pages.
     */
    public static void showActions(Activity activity, FileListSource source, EntityBase target, final Listener listener) {
        BinderFile file = null;
        final List<Page> pages = new ArrayList<>();
        if (target instanceof Page) {
            file = ((Page) target).getFile();
            pages.add((Page) target);
        } else if (target instanceof BinderFile) {
            file = (BinderFile) target;
        } else if (target instanceof Feed) {
            file = ((Feed) target).getFile();
        }
        if (file != null && pages.isEmpty() && file.getPages() != null) {
            pages.addAll(file.getPages());
        }
        final PageResource resource = file != null ? file.getOriginalResource() : null;
        boolean annotated = hasTodos(source, pages);
        Log.d(TAG, "showActions: resource={}, pages={}, annotated={}", resource, pages.size(), annotated);
        if (resource == null) {
            listener.onPagesPublicViewUrl(pathOf(pages.isEmpty() ? target : pages.get(0)), pages, true);
        } else if (!annotated) {
            listener.onPublicViewUrl(pathOf(resource), resource);
        } else {
            new AlertDialog.Builder(activity)
                    .setItems(new CharSequence[]{activity.getString(R.string.Download), activity.getString(R.string.Share_Pages)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        listener.onPublicViewUrl(pathOf(resource), resource);
                                    } else {
                                        listener.onPagesPublicViewUrl(pathOf(pages.get(0)), pages, true);
                                    }
                                }
                            })
                    .show();
        }
    }

    /**
     * Whether a page of the file has annotations (elements).
     */
    public static boolean hasTodos(FileListSource source, BinderFile file) {
        return file != null && hasTodos(source, file.getPages());
    }

    private static boolean hasTodos(FileListSource source, List<Page> pages) {
        if (source != null && pages != null) {
            for (Page page : pages) {
                if (source.getElements(page) != null && !source.getElements(page).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String pathOf(EntityBase item) {
        return "/" + (item == null ? "" : item.getId()) + "?download";
    }

    /**
     * Opens the fetched link of a file with the app that views it.
     */
    public static void openUrl(Activity activity, Uri uri, String fileName) {
        Log.d(TAG, "openUrl: {} ({})", uri, fileName);
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (AppUtils.isIntentResolvable(activity, intent)) {
            activity.startActivity(intent);
        }
    }
}
