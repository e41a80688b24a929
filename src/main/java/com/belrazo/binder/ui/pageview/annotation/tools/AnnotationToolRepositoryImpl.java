/*
 * Fills an in-memory list from shared preferences on load, hands out copies of it, and empties it
 * on cleanup, so getTools returns nothing until load has run.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the shown tools from the "ids" entry (tool ids separated by ';') of the "annotation_tools"
 * preferences; without one, the drawing tools are shown.
 */
public class AnnotationToolRepositoryImpl implements AnnotationToolRepository {
    private static final AnnotationType[] DEFAULT_TOOLS = {AnnotationType.Points, AnnotationType.Highlight,
            AnnotationType.Line, AnnotationType.ArrowLine, AnnotationType.Rect, AnnotationType.Ellipse,
            AnnotationType.Text, AnnotationType.Image, AnnotationType.Eraser, AnnotationType.Select};

    private final List<AnnotationTool> tools = new ArrayList<>();

    @Override
    public void load(Context context) {
        // Cleared first so that a repeated load replaces the list instead of adding to it.
        tools.clear();
        SharedPreferences pref = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        String ids = pref.getString("ids", "");
        if (TextUtils.isEmpty(ids)) {
            for (AnnotationType type : DEFAULT_TOOLS) {
                tools.add(new AnnotationTool(type.ordinal(), true));
            }
            return;
        }
        // For example, "3; 5;7" gives tools 3, 5 and 7, all active. split drops a trailing empty
        // item, but a leading or doubled ';' or a non-number makes parseInt throw
        // NumberFormatException out of load.
        for (String id : ids.split(";")) {
            tools.add(new AnnotationTool(Integer.parseInt(id.trim()), true));
        }
    }

    @Override
    public List<AnnotationTool> getTools() {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(tools);
    }

    @Override
    public void cleanup() {
        tools.clear();
    }
}
