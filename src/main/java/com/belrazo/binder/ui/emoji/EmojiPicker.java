package com.belrazo.binder.ui.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel under the chat input: a grid of emoji and a backspace key. A pick goes to the
 * host (the parent fragment) as EmojiListener.EmojiSelectionListener.insertEmoji, the backspace
 * key as EmojiPickerListener.onEmojiBackspace; the host then calls input or backspace on its
 * text field.
 */
public class EmojiPicker extends Fragment {
    /**
     * The emoji offered, as Unicode code points: faces, hands and a few common symbols.
     */
    private static final int[][] RANGES = {{0x1F600, 0x1F64F}, {0x1F44D, 0x1F44F}, {0x1F44B, 0x1F44C}};
    private static final int[] SYMBOLS = {0x2764, 0x1F389, 0x1F525, 0x2705, 0x274C, 0x1F4AF};

    /**
     * Told when the backspace key of the panel is pressed.
     */
    public interface EmojiPickerListener {
        void onEmojiBackspace(View view);
    }

    public static EmojiPicker newInstance() {
        return new EmojiPicker();
    }

    static List<Emojicon> getEmojicons() {
        List<Emojicon> emojicons = new ArrayList<>();
        for (int[] range : RANGES) {
            for (int cp = range[0]; cp <= range[1]; cp++) {
                emojicons.add(Emojicon.fromCodePoint(cp));
            }
        }
        for (int cp : SYMBOLS) {
            emojicons.add(Emojicon.fromCodePoint(cp));
        }
        return emojicons;
    }

    /**
     * Puts the emoji in place of the selection (or at the cursor) of the field.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        Editable text = editText.getText();
        text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /**
     * Deletes the character (or emoji) before the cursor, as the keyboard's delete key does.
     */
    public static void backspace(EditText editText) {
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
        editText.dispatchKeyEvent(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ImageButton backspace = new ImageButton(getContext());
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setContentDescription(getString(R.string.Delete));
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof EmojiPickerListener) {
                    ((EmojiPickerListener) getParentFragment()).onEmojiBackspace(v);
                }
            }
        });
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        keyParams.gravity = Gravity.END;
        root.addView(backspace, keyParams);

        final List<Emojicon> emojicons = getEmojicons();
        List<String> labels = new ArrayList<>();
        for (Emojicon e : emojicons) {
            labels.add(e.getEmoji());
        }
        GridView grid = new GridView(getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(UiUtils.dpToPx(getContext(), 40));
        grid.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getParentFragment() instanceof EmojiListener.EmojiSelectionListener) {
                    ((EmojiListener.EmojiSelectionListener) getParentFragment()).insertEmoji(emojicons.get(position));
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }
}
