/*
 * Renders BBCode strings in FlexibleRichTextView and inspects the Spanned it shows. Tag text is
 * removed and its content kept, b and i become StyleSpans, and url becomes a ClickableSpan over
 * the label. Clicking that span hands the url node to the listener's onLinkClick. Unknown and
 * unmatched tags vanish but leave their content.
 */
package com.belrazo.binder.ui.bbcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Message text in BBCode: tags become styles and links, and a tapped link goes to the screen's
 * listener (the chat opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class FlexibleRichTextViewTest {

    @Test
    public void tagsBecomeStylesAndTextLosesThem() {
        FlexibleRichTextView view = new FlexibleRichTextView(RuntimeEnvironment.getApplication());
        view.setText("Hi [b]Bob[/b], see [url=https://example.com/a]the plan[/url] [i]now[/i]");
        CharSequence text = view.getText();
        // Each tag is stripped and only its inner text kept, so "[b]Bob[/b]" leaves "Bob".
        assertEquals("Hi Bob, see the plan now", text.toString());
        Spanned spanned = (Spanned) text;
        StyleSpan[] styles = spanned.getSpans(0, text.length(), StyleSpan.class);
        // One span is bold for "Bob" and one italic for "now"; the url tag adds a ClickableSpan,
        // not a StyleSpan.
        assertEquals(2, styles.length);
        // The bold span is picked by its style, so the test does not depend on the order getSpans
        // returns.
        StyleSpan bold = styles[0].getStyle() == Typeface.BOLD ? styles[0] : styles[1];
        assertEquals("Bob", text.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
        ClickableSpan[] links = spanned.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // With the url=... form, the link covers the label "the plan" and not the URL.
        assertEquals("the plan", text.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
    }

    @Test
    public void tappedLinkReachesTheListener() {
        FlexibleRichTextView view = new FlexibleRichTextView(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener store the node, since it can only
        // capture final locals.
        final BbcodeNode[] tapped = new BbcodeNode[1];
        view.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
            }

            @Override
            public void onTextClick(View v) {
            }

            @Override
            public void onLinkClick(BbcodeNode node) {
                tapped[0] = node;
            }

            @Override
            public void onImageClick(ImageView imageView) {
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        // In the bare [url] form the tag's content is both the shown text and the node's value.
        view.setText("Open [url]https://example.com/b[/url]");
        Spanned spanned = (Spanned) view.getText();
        // Only one link is in the text, so the first span is it; its onClick is called directly,
        // without touch dispatch.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(view);
        assertNotNull(tapped[0]);
        assertEquals("https://example.com/b", tapped[0].getValue());
    }

    @Test
    public void unknownAndStrayTagsAreDropped() {
        FlexibleRichTextView view = new FlexibleRichTextView(RuntimeEnvironment.getApplication());
        view.setText("[size=3]big[/size] and [/b]done");
        // "[size=3]big[/size] and [/b]done" loses the unsupported size tags and the closing b that
        // has no opening, keeping "big and done".
        assertEquals("big and done", view.getText().toString());
    }
}
