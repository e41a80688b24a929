/*
 * Each test builds elements in code, writes them out with getTextContent, parses that text back
 * with SvgLoader and checks the fields survive; conversion methods are then checked on the reread
 * elements. setUp initializes SessionManager with the Robolectric application before every test.
 */
package app.annotation.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import app.annotation.element.parser.SvgLoader;

import com.belrazo.binder.model.interactor.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Annotation elements as the server keeps them: each one written as an svg tag reads back as the
 * same kind of element with the same geometry, and the element types a page gives them turn an
 * image into a sign field and a text into a date or text field.
 */
@RunWith(RobolectricTestRunner.class)
public class SvgElementsTest {

    @Before
    public void setUp() {
        SessionManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The round trip every check goes through; asserting exactly one parsed element proves a
     * single tag neither splits nor vanishes.
     */
    private static SvgElement reread(SvgElement element) throws Exception {
        List<SvgElement> elements = SvgLoader.parse(element.getTextContent()).getElements();
        assertEquals(1, elements.size());
        return elements.get(0);
    }

    @Test
    public void shapesReadBackAsTheyWereWritten() throws Exception {
        ArrowLineElement arrow = new ArrowLineElement();
        arrow.startPoint = new PointF(10, 20);
        arrow.endPoint = new PointF(110, 70);
        // ARGB int: 0xffff0000 is opaque red and must come back as an equal Integer.
        arrow.setStrokeColor(0xffff0000);
        arrow.setStrokeWidth(3);
        SvgElement arrowBack = reread(arrow);
        assertEquals(AnnotationType.ArrowLine, arrowBack.getType());
        assertEquals(110f, ((ArrowLineElement) arrowBack).endPoint.x, 0f);
        assertEquals(Integer.valueOf(0xffff0000), arrowBack.getStrokeColor());
        assertEquals(3f, arrowBack.getStrokeWidth(), 0f);

        EllipseElement ellipse = new EllipseElement();
        ellipse.setCenterX(50);
        ellipse.setCenterY(60);
        ellipse.setRadiusX(20);
        ellipse.setRadiusY(10);
        ellipse.setStrokeColor(0xff0000ff);
        // The cast itself asserts the reread element is an ellipse.
        EllipseElement ellipseBack = (EllipseElement) reread(ellipse);
        assertEquals(20f, ellipseBack.getRadiusX(), 0f);
        assertEquals(60f, ellipseBack.getCenterY(), 0f);

        HighlightElement highlight = new HighlightElement();
        highlight.setStrokeColor(0xffffff00);
        highlight.addPoint(1, 2);
        highlight.addPoint(30, 40);
        SvgElement highlightBack = reread(highlight);
        assertEquals(AnnotationType.Highlight, highlightBack.getType());
        assertEquals(2, ((PointsElement) highlightBack).getPoints().size());
        // Neither alpha nor cap was set on the highlight, so 128 and a square cap must come from
        // the highlight kind when it is read back.
        assertEquals(Integer.valueOf(128), highlightBack.getAlpha());
        assertEquals(android.graphics.Paint.Cap.SQUARE, highlightBack.getStrokeCap());

        LineElement line = new LineElement();
        line.setEndX(5);
        line.setEndY(6);
        line.setStrokeColor(0xff000000);
        assertEquals(AnnotationType.Line, reread(line).getType());
        // a short colour from another client reads as its long form
        SvgElement red = SvgLoader.parse(line.getTextContent().replace("rgb(0,0,0)", "#f00")).getElements().get(0);
        assertEquals(Integer.valueOf(0xffff0000), red.getStrokeColor());
    }

    @Test
    public void imagesAndTextsKeepWhatSignFieldsNeed() throws Exception {
        ImageElement image = new ImageElement();
        image.setX(10);
        image.setY(20);
        image.setWidth(200);
        image.setHeight(100);
        image.setRotation(90);
        image.setImageName("signature_1.png");
        // Extra attributes travel with the tag; the string "3" must come back unchanged.
        image.setAttributes(Collections.singletonMap("aspect_ratio", "3"));
        ImageElement imageBack = (ImageElement) reread(image);
        assertEquals("signature_1.png", imageBack.getImageName());
        assertEquals(90f, imageBack.getRotation(), 0f);
        assertEquals("3", imageBack.getAttributes().get("aspect_ratio"));

        // Each conversion gives its own default size: signature 60, initials 70, checkbox mark
        // 100, audio tag 80, text tag 90.
        ImageElement signature = imageBack.toSignatureElement();
        assertEquals(AnnotationType.Sign, signature.getType());
        assertEquals(60, signature.getDefaultSize());
        assertTrue("an image in a signature field is its signature", signature.isSigned());
        // A new image with no picture turned into an initials field is expected to be unsigned.
        ImageElement emptyField = new ImageElement().toInitialsElement();
        assertEquals(70, emptyField.getDefaultSize());
        assertFalse(emptyField.isSigned());

        // Replaces the whole attribute map, so aspect_ratio is gone; checkbox value "1" must read
        // back as a checked mark.
        image.setAttributes(Collections.singletonMap("sign-checkbox-value", "1"));
        SvgElement mark = ((ImageElement) reread(image)).toMarkElement();
        assertTrue(((SignAnnotation) mark).isCheckedSign());
        assertEquals(100, mark.getDefaultSize());

        DelegateAnnotation text = new DelegateAnnotation();
        text.setPosition(5, 5);
        // Ampersand, angle brackets and a newline must all be escaped in the tag and restored on
        // reading, so equal text back shows both work.
        text.setText("Q&A <1>\nsecond");
        text.setFont("serif", true, false);
        text.setTextColor(0xff00ff00);
        DelegateAnnotation textBack = (DelegateAnnotation) reread(text);
        assertEquals("Q&A <1>\nsecond", textBack.getText());
        assertEquals(Integer.valueOf(0xff00ff00), textBack.getTextColor());
        assertEquals(AnnotationType.Text, ((TextElement) textBack).toTextElement().getType());
        assertEquals(80, textBack.toAudioTagElement().getDefaultSize());
        assertEquals(90, textBack.toTextTagElement().getDefaultSize());
    }

    @Test
    public void copiesAndGroupsAreIndependentOfTheirSource() throws Exception {
        PointsElement pen = new PointsElement();
        pen.setUniqueId("e1");
        pen.addPoint(0, 0);
        pen.addPoint(10, 10);
        // The copy is moved while the original's first point stays at 0; the two still compare
        // equal, and assertNotSame shows the copy holds its own point list.
        PointsElement copy = (PointsElement) pen.copy();
        copy.translateBy(5, 5);
        assertEquals(0f, pen.getPoints().get(0).x, 0f);
        assertEquals(pen, copy);
        assertNotSame(pen.getPoints(), copy.getPoints());
        CircleElement circle = new CircleElement();
        circle.setRadius(10);
        // Bounds are computed before copying; moving the copy by 100 leaves the original's centre
        // x at 0.
        circle.refresh();
        circle.copy().translateBy(100, 0);
        assertEquals(0f, circle.getBounds().centerX(), 0f);

        // A group with an icon image and an audio child, reread and converted, must still find the
        // audio child with its file name and report audio in its tag data.
        TagElement group = new TagElement();
        group.setLabel("audioBubble_1");
        ImageElement icon = new ImageElement();
        icon.setWidth(40);
        icon.setHeight(40);
        group.addChild(icon);
        AudioElement audio = new AudioElement();
        audio.setAudioName("voice.m4a");
        group.addChild(audio);
        SvgElement back = reread(group);
        AudioBubbleElement bubble = ((TagElement) back).toBubbleElement();
        assertEquals(AnnotationType.AudioBubble, bubble.getType());
        assertEquals("voice.m4a", ((AudioElement) bubble.findChild(AudioElement.class)).getAudioName());
        assertTrue(bubble.getTagData().audio);
    }
}
