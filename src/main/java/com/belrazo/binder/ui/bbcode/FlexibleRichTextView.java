/*
 * Turns BBCode message text into a styled, tappable text view. setText passes plain or already
 * styled text straight through; otherwise render walks the elements, rendering each element's
 * inner text first and then adding the outer style over it, with applyStyle choosing the span per
 * tag. Link and image spans call onNodeClick when tapped. That method reads the listener and
 * imgClickable fields at tap time, while buttonStyle is read during render, so it must be set
 * before the text. Whole-view taps and long presses reach the listener through the handlers that
 * setOnViewClickListener installs.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view for rich message text written in BBCode: [b], [i], [u], [color=#rrggbb],
 * [url]..[/url] / [url=..]..[/url], [mention=id]..[/mention], [button]..[/button] and [img]..[/img]
 * are drawn as styles and links; other tags are dropped. A link tap goes to the listener (or opens
 * the link when there is none), taps elsewhere on the text to onClick.
 */
public class FlexibleRichTextView extends AppCompatTextView {
    private static final String TAG = "FlexibleRichTextView";
    /**
     * Group 1 is the tag, group 2 the optional value after '=', group 3 the inner text; \1 makes
     * the closing tag match the opening one. The lazy .*? stops at the first matching close, so
     * "[b][b]x[/b][/b]" yields inner "[b]x", and the trailing "[/b]" is later removed as a stray
     * tag. Tags are case-insensitive and DOTALL lets an element span lines.
     */
    private static final Pattern ELEMENT = Pattern.compile(
            "\\[(b|i|u|color|url|mention|button|img)(?:=([^\\]]*))?\\](.*?)\\[/\\1\\]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Strips unmatched or unsupported tags such as "[size=3]" or "[/quote]" from the plain runs;
     * brackets around non-letters, such as "[1]", stay.
     */
    private static final Pattern STRAY_TAG = Pattern.compile("\\[/?[a-zA-Z]+(=[^\\]]*)?\\]");

    /**
     * Told about taps on the view, its text, a link or an image, and long presses.
     */
    public interface OnViewClickListener {
        void onClick(View v);

        void onTextClick(View v);

        void onLinkClick(BbcodeNode node);

        void onImageClick(ImageView imageView);

        boolean onLongClick(View v);
    }

    /**
     * Null means no callbacks; link taps then open the link themselves.
     */
    private OnViewClickListener listener;
    private boolean imgClickable;
    /**
     * Defaults to 0, which gives bold-only buttons.
     */
    private int buttonStyle;

    public FlexibleRichTextView(Context context) {
        super(context);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewClickListener(final OnViewClickListener listener) {
        this.listener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field rather than the parameter, so a later setOnViewClickListener
                // call replaces the callback without re-installing anything.
                if (FlexibleRichTextView.this.listener != null) {
                    FlexibleRichTextView.this.listener.onClick(v);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false with no listener, so the long press is not consumed.
                return FlexibleRichTextView.this.listener != null && FlexibleRichTextView.this.listener.onLongClick(v);
            }
        });
    }

    /**
     * Whether [img] elements react to taps (onImageClick).
     */
    public void setImgClickable(boolean clickable) {
        this.imgClickable = clickable;
    }

    /**
     * The look of [button] elements: 201 draws them bold and underlined, other values bold.
     */
    public void setButtonStyle(int style) {
        this.buttonStyle = style;
    }

    /**
     * The widest the text may grow, in pixels.
     */
    public void setContentWidth(int width) {
        setMaxWidth(width);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text, text that already has spans, and text with no '[' skip parsing entirely.
        if (text == null || text instanceof Spanned || text.toString().indexOf('[') < 0) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder out = render(text.toString());
        super.setText(out, BufferType.SPANNABLE);
        // Without this movement method, ClickableSpans receive no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The BBCode text with its elements as spans (nested elements are rendered inside-out).
     */
    SpannableStringBuilder render(String bbcode) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher m = ELEMENT.matcher(bbcode);
        int last = 0;
        while (m.find()) {
            // The plain run before this match, with stray tags stripped.
            out.append(STRAY_TAG.matcher(bbcode.substring(last, m.start())).replaceAll(""));
            // The pattern matches case-insensitively, so the tag is lowercased to hit the switch
            // cases.
            String tag = m.group(1).toLowerCase();
            String value = m.group(2);
            // Recursing first means the inner spans are already in place. For example, "[b]Hi
            // [i]you[/i][/b]" renders its inner text as "Hi you" with "you" italic, and bold then
            // covers 0..6.
            CharSequence inner = render(m.group(3));
            int start = out.length();
            out.append(inner);
            int end = out.length();
            // The plain inner text is passed on, because it becomes the link target of a [url]
            // with no value.
            applyStyle(out, tag, value, inner.toString(), start, end);
            last = m.end();
        }
        out.append(STRAY_TAG.matcher(bbcode.substring(last)).replaceAll(""));
        return out;
    }

    private void applyStyle(SpannableStringBuilder out, String tag, String value, String text, int start, int end) {
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        switch (tag) {
            case "b":
            case "mention":
                out.setSpan(new StyleSpan(Typeface.BOLD), start, end, flags);
                break;
            case "i":
                out.setSpan(new StyleSpan(Typeface.ITALIC), start, end, flags);
                break;
            case "u":
                out.setSpan(new UnderlineSpan(), start, end, flags);
                break;
            case "color":
                try {
                    // A [color] with a missing or unparsable value keeps its text uncoloured; the
                    // problem is only logged.
                    out.setSpan(new ForegroundColorSpan(Color.parseColor(value)), start, end, flags);
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.w(TAG, "bad color {}", value);
                }
                break;
            case "button":
                out.setSpan(new StyleSpan(Typeface.BOLD), start, end, flags);
                if (buttonStyle == 201) {
                    out.setSpan(new UnderlineSpan(), start, end, flags);
                }
                break;
            case "url":
            case "img":
                final BbcodeNode node = new BbcodeNode(tag, value != null ? value : text, text);
                out.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        onNodeClick(widget, node);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Links and images are always underlined.
                        ds.setUnderlineText(true);
                    }
                }, start, end, flags);
                break;
            default:
                break;
        }
    }

    private void onNodeClick(View widget, BbcodeNode node) {
        if ("img".equals(node.getTag())) {
            if (imgClickable && listener != null) {
                // Image taps never open anything, and onImageClick gets null because these images
                // live inside the text rather than in an ImageView.
                listener.onImageClick(null);
            }
            return;
        }
        if (listener != null) {
            // A listener takes over link handling completely, so no intent is sent.
            listener.onLinkClick(node);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(node.getValue()));
        // NEW_TASK lets startActivity work even when the view's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            widget.getContext().startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot open {}", node.getValue());
        }
    }
}
