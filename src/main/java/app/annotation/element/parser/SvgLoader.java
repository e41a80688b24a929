/*
 * Turns a fragment of svg markup into a page's element list with a pull parser. Each start tag
 * becomes an element through create, which removes the geometry attributes it reads; apply then
 * takes the common ones and keeps whatever remains on the element. A stack of open groups decides
 * whether an element joins the top-level list or the innermost group, and text events are
 * collected into the open text element. Paths are built once, after the whole input is read.
 */
package app.annotation.element.parser;

import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.annotation.element.ArrowLineElement;
import app.annotation.element.AudioElement;
import app.annotation.element.CircleElement;
import app.annotation.element.EllipseElement;
import app.annotation.element.HighlightElement;
import app.annotation.element.ImageElement;
import app.annotation.element.LineElement;
import app.annotation.element.PointsElement;
import app.annotation.element.RectAnnotation;
import app.annotation.element.SvgElement;
import app.annotation.element.SvgElementList;
import app.annotation.element.TagElement;
import app.annotation.element.TextElement;

/**
 * Reads the svg tag of an annotation into elements: g groups, rect, circle, ellipse, line (an
 * arrow when it has a marker-end), polyline (a highlight when of class "highlight"), image, text
 * and audio. Attributes other than the geometry stay on the element.
 */
public final class SvgLoader {
    /**
     * Captures the first number after rotate(, e.g. "rotate(-45 10 10)" gives -45; the centre
     * values are not read.
     */
    private static final Pattern ROTATE = Pattern.compile("rotate\\(\\s*(-?[\\d.]+)");

    private SvgLoader() {
    }

    public static SvgElementList parse(String svg) throws XmlPullParserException, IOException {
        SvgElementList list = new SvgElementList();
        // Null or empty input gives an empty list without parsing.
        if (TextUtils.isEmpty(svg)) {
            return list;
        }
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, names such as xlink:href arrive as written, which is how create
        // looks them up.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // The wrapping root lets a fragment with several top-level tags parse as one document;
        // create returns null for svg, so the root adds no element.
        parser.setInput(new StringReader("<svg>" + svg + "</svg>"));
        Deque<TagElement> groups = new ArrayDeque<>();
        TextElement text = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                Map<String, String> attrs = attributes(parser);
                SvgElement element = create(parser.getName(), attrs);
                if (element != null) {
                    apply(element, attrs);
                    // Elements inside an open g go to the innermost group; only the others join
                    // the page list.
                    if (groups.isEmpty()) {
                        list.addElement(element);
                    } else {
                        groups.peek().addChild(element);
                    }
                    if (element instanceof TagElement) {
                        groups.push((TagElement) element);
                    } else if (element instanceof TextElement) {
                        text = (TextElement) element;
                    }
                }
            } else if (event == XmlPullParser.TEXT && text != null) {
                String value = parser.getText();
                // A text body can arrive as several TEXT events, so they are joined; text inside
                // unknown child tags such as tspan is appended too, as only a closing text tag
                // ends the collection.
                text.setText(text.getText() == null ? value : text.getText() + value);
            } else if (event == XmlPullParser.END_TAG) {
                // Unknown tags create no element, so their closing tags pop nothing and their
                // children attach to the current group.
                if ("g".equals(parser.getName()) && !groups.isEmpty()) {
                    groups.pop();
                } else if ("text".equals(parser.getName())) {
                    text = null;
                }
            }
            event = parser.next();
        }
        for (SvgElement element : list.getElements()) {
            // Only top-level elements are visited here; a group's updatePath passes the call on to
            // its children.
            element.updatePath();
        }
        return list;
    }

    private static Map<String, String> attributes(XmlPullParser parser) {
        // A mutable copy, so create and apply can remove each attribute they use, and what is left
        // stays on the element.
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attrs;
    }

    private static float number(Map<String, String> attrs, String key) {
        // The attribute is removed even when it fails to parse; missing, empty or bad values give
        // 0, and a px suffix is dropped, e.g. "12px" gives 12.
        String value = attrs.remove(key);
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }
        try {
            return Float.parseFloat(value.replace("px", "").trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static SvgElement create(String tag, Map<String, String> attrs) {
        switch (tag) {
            case "g":
                return new TagElement();
            case "rect": {
                RectAnnotation rect = new RectAnnotation();
                rect.setLeft(number(attrs, "x"));
                rect.setTop(number(attrs, "y"));
                rect.setWidth(number(attrs, "width"));
                rect.setHeight(number(attrs, "height"));
                rect.setRx(number(attrs, "rx"));
                rect.setRy(number(attrs, "ry"));
                return rect;
            }
            case "circle": {
                CircleElement circle = new CircleElement();
                circle.setCenterX(number(attrs, "cx"));
                circle.setCenterY(number(attrs, "cy"));
                circle.setRadius(number(attrs, "r"));
                return circle;
            }
            case "ellipse": {
                EllipseElement ellipse = new EllipseElement();
                ellipse.setCenterX(number(attrs, "cx"));
                ellipse.setCenterY(number(attrs, "cy"));
                ellipse.setRadiusX(number(attrs, "rx"));
                ellipse.setRadiusY(number(attrs, "ry"));
                return ellipse;
            }
            case "line": {
                float x1 = number(attrs, "x1");
                float y1 = number(attrs, "y1");
                float x2 = number(attrs, "x2");
                float y2 = number(attrs, "y2");
                // Only the presence of marker-end makes the line an arrow; its value is dropped.
                if (attrs.remove("marker-end") != null) {
                    ArrowLineElement arrow = new ArrowLineElement();
                    arrow.startPoint = new PointF(x1, y1);
                    arrow.endPoint = new PointF(x2, y2);
                    return arrow;
                }
                LineElement line = new LineElement();
                line.setStartX(x1);
                line.setStartY(y1);
                line.setEndX(x2);
                line.setEndY(y2);
                return line;
            }
            case "polyline":
            case "polygon": {
                // The class attribute is removed whatever its value, so a class other than
                // highlight is not kept.
                PointsElement points = "highlight".equals(attrs.remove("class")) ? new HighlightElement() : new PointsElement();
                String value = attrs.remove("points");
                if (value != null) {
                    // Numbers split on any run of spaces and commas and are taken in pairs, e.g.
                    // "10,20 30,40 50" gives (10,20) and (30,40) with the odd 50 ignored; a token
                    // that is not a number throws NumberFormatException out of parse.
                    String[] numbers = value.trim().split("[\\s,]+");
                    for (int i = 0; i + 1 < numbers.length; i += 2) {
                        points.addPoint(Float.parseFloat(numbers[i]), Float.parseFloat(numbers[i + 1]));
                    }
                }
                return points;
            }
            case "image": {
                ImageElement image = new ImageElement();
                image.setX(number(attrs, "x"));
                image.setY(number(attrs, "y"));
                image.setWidth(number(attrs, "width"));
                image.setHeight(number(attrs, "height"));
                String href = attrs.remove("xlink:href");
                if (href == null) {
                    // href is read only when xlink:href is absent, so when both are present href
                    // stays among the kept attributes.
                    href = attrs.remove("href");
                }
                image.setImageName(TextUtils.isEmpty(href) ? null : href);
                return image;
            }
            case "text": {
                TextElement text = new TextElement();
                text.setPosition(number(attrs, "x"), number(attrs, "y"));
                text.setSize(number(attrs, "width"), number(attrs, "height"));
                float size = number(attrs, "font-size");
                // A missing or zero font size leaves setFontSize uncalled.
                if (size > 0) {
                    text.setFontSize(size);
                }
                text.setFont(attrs.remove("font-family"), "bold".equals(attrs.remove("font-weight")),
                        "italic".equals(attrs.remove("font-style")));
                return text;
            }
            case "audio": {
                AudioElement audio = new AudioElement();
                String href = attrs.remove("xlink:href");
                audio.setAudioName(TextUtils.isEmpty(href) ? null : href);
                // The duration is truncated to a whole number, e.g. "12.7" gives 12.
                audio.setDuration((long) number(attrs, "duration"));
                return audio;
            }
            default:
                // Unknown tags, the svg wrapper among them, give no element.
                return null;
        }
    }

    /**
     * The common attributes: id (the label), style (stroke width and opacity too), the text
     * colour, a rotation and the rest kept as attributes.
     */
    private static void apply(SvgElement element, Map<String, String> attrs) {
        String id = attrs.remove("id");
        if (id != null) {
            element.setLabel(id);
        }
        String style = attrs.remove("style");
        if (style != null) {
            element.setStyle2(style);
            String width = element.getStyle().getProperty("stroke-width");
            if (width != null) {
                try {
                    element.setStrokeWidth(Float.parseFloat(width.replace("px", "")));
                } catch (NumberFormatException ignored) {
                }
            }
            String opacity = element.getStyle().getProperty("stroke-opacity");
            if (opacity != null) {
                try {
                    // An opacity from 0 to 1 becomes an alpha from 0 to 255, e.g. 0.5 gives 127.5,
                    // rounded to 128.
                    element.setAlpha(Math.round(Float.parseFloat(opacity) * 255));
                } catch (NumberFormatException ignored) {
                }
            }
            if ("butt".equals(element.getStyle().getProperty("stroke-linecap"))) {
                // Other line caps leave the element's cap unchanged.
                element.setStrokeCap(Paint.Cap.BUTT);
            }
        }
        String transform = attrs.remove("transform");
        // The transform is removed from every element, but only an image reads a rotation from it.
        if (transform != null && element instanceof ImageElement) {
            Matcher m = ROTATE.matcher(transform);
            if (m.find()) {
                ((ImageElement) element).setRotation(Float.parseFloat(m.group(1)));
            }
        }
        if (element instanceof TextElement) {
            TextElement text = (TextElement) element;
            String fill = attrs.remove("fill");
            if (fill != null) {
                // The fill is folded into the style as a color entry, e.g. style a:b and fill #f00
                // give a:b;color:#f00, so the text colour is read by the same style parser; other
                // elements keep fill as a plain attribute.
                element.setStyle2((style == null ? "" : style + ";") + "color:" + fill);
                Integer color = element.getStyle().getColor("color");
                if (color != null) {
                    text.setTextColor(color);
                }
            }
        }
        // When every attribute was consumed, setAttributes is not called and the element's
        // attributes are left as they were.
        if (!attrs.isEmpty()) {
            element.setAttributes(attrs);
        }
    }
}
