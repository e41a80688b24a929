package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;

import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.location.LocationPlace;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the activity results of the media pickers into one message for the attach flows:
 * what 1012, arg1 the kind (2 picked photos: a List of PhotoItem; 1 a taken photo: a PhotoItem;
 * 4 a picked video and 5 a recorded video: a VideoItem; 8 a picked place: a PhotoItem with title,
 * address as caption, coordinates and location extras), the request code in the data bundle.
 * Results that are not OK, or of other request codes, send nothing.
 */
public class ResultDispatcher {
    private static final String TAG = "ResultDispatcher";

    public interface ResultMessageHandler {
        void onResultMessage(Message message);
    }

    public static void dispatch(Context context, ResultMessageHandler handler, int requestCode, int resultCode,
                                Intent data) {
        if (handler == null || context == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        Message message = Message.obtain();
        message.what = 1012;
        Bundle bundle = new Bundle();
        bundle.putInt("request_code", requestCode);
        message.setData(bundle);
        switch (requestCode) {
            case 12: {
                List<MediaPickResult.PhotoItem> photos = new ArrayList<>();
                for (Uri uri : FileUtils2.getUrisFromIntent(data)) {
                    MediaPickResult.PhotoItem photo = toPhoto(context, uri, FilePathUtils.getPath(context, uri));
                    if (photo != null) {
                        photos.add(photo);
                    }
                }
                if (photos.isEmpty()) {
                    return;
                }
                message.arg1 = 2;
                message.obj = photos;
                break;
            }
            case 3: {
                // CameraIntents.takePicture writes the photo to this file.
                File file = new File(BinderAppManager.getStorageDir(), "taken_picture.jpg");
                MediaPickResult.PhotoItem photo = toPhoto(context, Uri.fromFile(file), file.getAbsolutePath());
                if (photo == null) {
                    return;
                }
                message.arg1 = 1;
                message.obj = photo;
                break;
            }
            case 5:
            case 6: {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    return;
                }
                MediaPickResult.VideoItem video = new MediaPickResult.VideoItem();
                video.uri = uri;
                String path = FilePathUtils.getPath(context, uri);
                video.file = path != null ? new File(path) : null;
                message.arg1 = requestCode == 5 ? 4 : 5;
                message.obj = video;
                break;
            }
            case 10: {
                LocationPlace place = data != null ? (LocationPlace) data.getSerializableExtra("place") : null;
                // the location message shows the map's picture of the place
                MediaPickResult.PhotoItem item = place == null ? null : toPhoto(context, null, place.getMapImage());
                if (item == null) {
                    return;
                }
                item.title = place.getName();
                item.caption = place.getAddress();
                item.latitude = place.getLatitude();
                item.longitude = place.getLongitude();
                Map<String, String> location = new HashMap<>();
                location.put("name", place.getName());
                location.put("address", place.getAddress());
                location.put("latitude", String.valueOf(place.getLatitude()));
                location.put("longitude", String.valueOf(place.getLongitude()));
                item.location = location;
                message.arg1 = 8;
                message.obj = item;
                break;
            }
            default:
                return;
        }
        Log.d(TAG, "dispatch: requestCode={}, kind={}", requestCode, message.arg1);
        handler.onResultMessage(message);
    }

    private static MediaPickResult.PhotoItem toPhoto(Context context, Uri uri, String path) {
        if (path == null || !new File(path).isFile()) {
            Log.w(TAG, "no readable photo for {}", uri);
            return null;
        }
        MediaPickResult.PhotoItem photo = new MediaPickResult.PhotoItem();
        photo.uri = uri;
        photo.path = path;
        Pair<Integer, Integer> size = ImageUtils.getImageSize(path);
        photo.width = size.first;
        photo.height = size.second;
        return photo;
    }
}
