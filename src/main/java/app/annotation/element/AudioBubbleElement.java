package app.annotation.element;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

/**
 * An audio or text bubble: a group of the bubble's icon image, its text tag and, for an audio
 * bubble, its recorded audio. Its label starts with "audioBubble" or "textTag".
 */
public class AudioBubbleElement extends TagElement {
    private BubbleTagData tagData;
    private PointF position = new PointF();
    private float rotation;
    private float fontSize;

    @Override
    public AnnotationType getType() {
        return AnnotationType.AudioBubble;
    }

    public void setPosition(PointF position) {
        this.position = new PointF(position.x, position.y);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        ImageElement icon = (ImageElement) findChild(ImageElement.class);
        if (icon != null) {
            icon.setRotation(rotation);
        }
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        DelegateAnnotation tag = (DelegateAnnotation) findChild(DelegateAnnotation.class);
        if (tag != null) {
            tag.setFontSize(fontSize);
        }
    }

    /**
     * Scales the bubble's icon to the given width, keeping its aspect ratio.
     */
    public void setWidth(float width) {
        ImageElement icon = (ImageElement) findChild(ImageElement.class);
        if (icon != null && icon.getWidth() > 0 && width > 0) {
            float ratio = width / icon.getWidth();
            icon.setHeight(icon.getHeight() * ratio);
            icon.setWidth(width);
            icon.updatePath();
        }
    }

    /**
     * Places the bubble's icon: its file, at the point tapped (or the bubble's position), in the
     * given size.
     */
    public void updateBackground(String fileName, PointF point, int width, int height) {
        ImageElement icon = (ImageElement) findChild(ImageElement.class);
        if (icon == null) {
            icon = new ImageElement();
            addChild(icon);
            PointF at = point != null && (point.x != 0 || point.y != 0) ? point : position;
            icon.setX(at.x);
            icon.setY(at.y);
        }
        icon.setImagePath(fileName);
        icon.setWidth(width);
        icon.setHeight(height);
        icon.setLocked(true);
        icon.updatePath();
    }

    /**
     * Sets the bubble's text tag from the data, beside the icon centre, offset by the given size;
     * an audio bubble also gets its audio. The data is kept as the bubble's tag data.
     */
    public void updateTag(BubbleTagData data, PointF center, int width, int height) {
        tagData = data;
        DelegateAnnotation tag = (DelegateAnnotation) findChild(DelegateAnnotation.class);
        if (tag == null) {
            tag = new DelegateAnnotation();
            addChild(tag);
        }
        tag.setText(data.text);
        tag.setFontSize(data.fontSize);
        tag.setTextColor(data.textColor);
        tag.setFillColor(data.backgroundColor);
        tag.setPosition(center.x + width / 2f, center.y - data.height / 2f);
        tag.setSize(data.width, data.height);
        if (data.audio && data.audioPath != null) {
            AudioElement audio = (AudioElement) findChild(AudioElement.class);
            if (audio == null) {
                audio = new AudioElement();
                addChild(audio);
            }
            audio.setAudioPath(data.audioPath);
            audio.setDuration(data.duration);
        }
    }

    /**
     * What the bubble editors edit: the kept data, or data read back from the children of a bubble
     * that came from an svg.
     */
    public BubbleTagData getTagData() {
        if (tagData == null) {
            AudioElement audio = (AudioElement) findChild(AudioElement.class);
            tagData = new BubbleTagData(true);
            tagData.label = getLabel();
            tagData.audio = audio != null;
            if (audio != null) {
                tagData.audioPath = audio.getAudioPath();
                tagData.duration = audio.getDuration();
            }
            DelegateAnnotation tag = (DelegateAnnotation) findChild(DelegateAnnotation.class);
            if (tag != null) {
                tagData.text = tag.getText();
                tagData.fontSize = tag.getFontSize();
                tagData.textColor = tag.getTextColor() == null ? 0xff000000 : tag.getTextColor();
                RectF b = tag.getBounds();
                tagData.width = (int) b.width();
                tagData.height = (int) b.height();
            }
        }
        return tagData;
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        AudioBubbleElement b = (AudioBubbleElement) src;
        tagData = b.tagData;
        position = new PointF(b.position.x, b.position.y);
        rotation = b.rotation;
        fontSize = b.fontSize;
    }
}
