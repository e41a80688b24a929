/*
 * Declares the presenter side of an attachment screen bound to a UserBinder: searching, removing
 * items by position, and adding or deleting picked paths, photos, videos and file Uris within a
 * folder.
 */
package com.belrazo.mepsdk.attach;

import android.net.Uri;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface SrAttachmentPresenter extends Presenter<SrAttachmentView, UserBinder>
{
    void onQueryChanged(String search);

    void onItemRemoved(int position);

    void onPathsRequested(BinderFolder folder, List<String> paths);

    void onAttachmentsRequested(List<MediaPickResult.PhotoItem> photoItems, BinderFolder folder);

    void onAttachmentDeleted(MediaPickResult.PhotoItem photoItem, BinderFolder folder);

    void onAttachmentRequested(MediaPickResult.VideoItem photoItem, BinderFolder folder);

    void onFilesPicked(BinderFolder folder, List<Uri> uris);
}
