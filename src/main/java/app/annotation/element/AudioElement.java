/*
 * Holds a bubble's recording as a local path and a resource name, with its length. It is used
 * through its bubble: notifyWhenComplete fetches the file through the handler of the parent, or of
 * this element if it has no parent. The svg line carries only the name and the duration.
 */
package app.annotation.element;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.io.File;
import java.util.Locale;

/**
 * The recorded audio of a bubble. It draws nothing; in the svg it names its audio resource, which
 * the page downloads when the bubble comes from the server.
 */
public class AudioElement extends SvgElement {
    private String audioPath;
    private String audioName;
    private long duration;

    @Override
    public AnnotationType getType() {
        return AnnotationType.AudioBubble;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgAudio;
    }

    public String getAudioPath() {
        return audioPath;
    }

    /**
     * The resource name follows the file name, so "/rec/a1.m4a" gives "a1.m4a"; a null or empty
     * path leaves the old name.
     */
    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
        if (!TextUtils.isEmpty(audioPath)) {
            audioName = new File(audioPath).getName();
        }
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void notifyWhenComplete(final ResultCallback<Void> callback) {
        // The audio is a child of its bubble, so the bubble's handler and id are used for the
        // fetch.
        SvgElement owner = getParent() != null ? getParent() : this;
        // Nothing is fetched if the file is already here, there is no name to ask for, or no
        // handler can answer; the callback then completes at once.
        if ((audioPath != null && new File(audioPath).exists()) || TextUtils.isEmpty(audioName) || owner.getHandler() == null) {
            callback.onCompleted(null);
            return;
        }
        owner.getHandler().fetchResourcePath(owner.getUniqueId(), audioName, new ResultCallback<String>() {
            @Override
            public void onCompleted(String path) {
                // The fetched path is stored directly, so audioName is left as the server named
                // it.
                audioPath = path;
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        AudioElement a = (AudioElement) src;
        audioPath = a.audioPath;
        audioName = a.audioName;
        duration = a.duration;
    }

    @Override
    public String getTextContent() {
        // A null name is written as an empty href, and the duration as a whole number.
        return String.format(Locale.US, "<audio xlink:href=\"%s\" duration=\"%d\"/>", audioName == null ? "" : audioName, duration);
    }
}
