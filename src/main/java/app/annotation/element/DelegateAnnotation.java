/*
 * Lays out text in a box at left/top with a minimum width and height. The box grows to the widest
 * line and to 1.2 font sizes per line, and that grown box serves as the path, the bounds, the fill
 * and the selection frame. signType picks the annotation type: 10 gives Text and any other value
 * gives Sign. A field keeps its box even while empty, and conversions can turn the text into a
 * date or text field. Moving and setting content clear the cached path so it is rebuilt from the
 * current fields.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Locale;

/**
 * A box of text on the page: a text annotation (type 10) or a text field a signee fills in
 * (type 90). Its svg is a text tag with the box's width and height.
 */
public class DelegateAnnotation extends SvgElement {
    protected float left;
    protected float top;
    protected float width;
    protected float height;
    protected String text;
    /**
     * Font size in page units; it is also the step between baselines, once multiplied by 1.2.
     */
    protected float fontSize = 24;
    protected Integer textColor = 0xff000000;
    protected String fontFamily;
    protected boolean bold;
    protected boolean italic;
    protected int signType = 10;

    @Override
    public AnnotationType getType() {
        // Any type other than 10, such as 80 or 90, counts as a sign field.
        return signType == 10 ? AnnotationType.Text : AnnotationType.Sign;
    }

    @Override
    public int getDefaultSize() {
        return signType;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgText;
    }

    @Override
    public boolean isFillable() {
        return true;
    }

    /**
     * A text annotation with no text has no size to select, so it is not stored; a field keeps its box.
     */
    @Override
    public boolean isSelectable() {
        return signType != 10 || !TextUtils.isEmpty(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        path = null;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        // Zero or negative sizes are ignored, so the old size stays in effect.
        if (fontSize > 0) {
            this.fontSize = fontSize;
        }
    }

    public Integer getTextColor() {
        return textColor;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public void setPosition(float x, float y) {
        left = x;
        top = y;
        path = null;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        path = null;
    }

    /**
     * Takes the text, font and colours chosen in the text style popup.
     */
    public void setTextTagData(TextTagData data) {
        if (data == null) {
            return;
        }
        // A null text in the data leaves the current text in place.
        if (data.text != null) {
            text = data.text;
        }
        fontFamily = data.fontFamily;
        setFontSize(data.fontSize);
        // The colour is set even if null; drawing falls back to black when it is.
        textColor = data.fontColor;
        setStrokeColor(data.strokeColor);
        setFillColor(data.backgroundColor);
        bold = data.bold;
        italic = data.italic;
        path = null;
    }

    public void setFont(String family, boolean bold, boolean italic) {
        this.fontFamily = family;
        this.bold = bold;
        this.italic = italic;
    }

    public Typeface getTypeface() {
        // Bold and italic together map to BOLD_ITALIC; with neither flag set the face is NORMAL.
        int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        return Typeface.create(fontFamily, style);
    }

    protected Paint createTextPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setTypeface(getTypeface());
        paint.setColor(textColor == null ? 0xff000000 : textColor);
        return paint;
    }

    private String[] lines() {
        // An empty or null text has no lines, so the box is just the stored size.
        return TextUtils.isEmpty(text) ? new String[0] : text.split("\n");
    }

    /**
     * The box, grown to fit the text when the text is wider or taller than it.
     */
    private RectF box() {
        Paint paint = createTextPaint();
        float w = width;
        String[] lines = lines();
        for (String line : lines) {
            // The width is the larger of the stored width and the widest measured line.
            w = Math.max(w, paint.measureText(line));
        }
        // For example, three lines at font size 24 need 3 × 24 × 1.2 = 86.4, so a stored height of
        // 50 grows to 86.4.
        float h = Math.max(height, lines.length * fontSize * 1.2f);
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    public void updatePath() {
        Path p = new Path();
        p.addRect(box(), Path.Direction.CW);
        setPath(p);
    }

    @Override
    public RectF getBounds() {
        return box();
    }

    @Override
    public void translateBy(float dx, float dy) {
        left += dx;
        top += dy;
        path = null;
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        left *= scale;
        top *= scale;
        width *= scale;
        height *= scale;
        // The font size scales with the box, so scale 2 takes 24 to 48 and the text still fits.
        fontSize *= scale;
    }

    @Override
    public void drawShape(Canvas c) {
        if (!isVisible()) {
            return;
        }
        RectF box = box();
        Paint fill = createFillPaint();
        if (fill != null) {
            c.drawRect(box, fill);
        }
        Paint paint = createTextPaint();
        // Because ascent is negative, the first baseline lands low enough that the tops of the
        // glyphs touch the box top.
        float y = top - paint.ascent();
        for (String line : lines()) {
            c.drawText(line, left, y, paint);
            // Each further line sits 1.2 font sizes below the one before, the same step box()
            // uses.
            y += fontSize * 1.2f;
        }
    }

    /**
     * A selected text box shows a frame in the element theme colour.
     */
    @Override
    public void draw(Canvas c) {
        drawShape(c);
        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(AnnotationElement.themeColor);
        frame.setStrokeWidth(2);
        // The frame uses the same grown box, so it surrounds all the text.
        c.drawRect(box(), frame);
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        DelegateAnnotation d = (DelegateAnnotation) src;
        left = d.left;
        top = d.top;
        width = d.width;
        height = d.height;
        text = d.text;
        fontSize = d.fontSize;
        textColor = d.textColor;
        fontFamily = d.fontFamily;
        bold = d.bold;
        italic = d.italic;
        signType = d.signType;
        path = null;
    }

    /**
     * This text as a date field (type 80).
     */
    public DateStampElement toAudioTagElement() {
        DateStampElement date = new DateStampElement();
        // A new element is returned, and this text is left unchanged as type 10 or whatever it
        // was.
        date.copyFrom(this);
        date.signType = 80;
        return date;
    }

    /**
     * This text as a text field a signee fills in (type 90).
     */
    public DelegateAnnotation toTextTagElement() {
        // Unlike the date conversion, this one changes and returns this same object.
        signType = 90;
        return this;
    }

    @Override
    public String getTextContent() {
        StringBuilder sb = new StringBuilder();
        // Only the stored width and height are written, not the box grown to fit the text.
        sb.append(String.format(Locale.US, "<text x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" font-size=\"%d\"",
                Math.round(left), Math.round(top), Math.round(width), Math.round(height), Math.round(fontSize)));
        if (fontFamily != null) {
            sb.append(" font-family=\"").append(escape(fontFamily)).append('"');
        }
        if (bold) {
            sb.append(" font-weight=\"bold\"");
        }
        if (italic) {
            sb.append(" font-style=\"italic\"");
        }
        sb.append(" fill=\"").append(CssStyle.toRgbString(textColor)).append("\" ").append(styleAttribute()).append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        sb.append("</text>");
        return sb.toString();
    }

    static String escape(String s) {
        // The & is replaced first so that the entities added afterwards are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
