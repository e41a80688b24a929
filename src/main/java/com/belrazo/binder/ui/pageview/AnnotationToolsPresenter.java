/*
 * Loads the annotation tool list from a repository and keeps an attached view in step with the
 * "ids" entry of the private "annotation_tools" preferences. init must run first. It stores the
 * context, builds and loads the repository, and registers this presenter as a preference listener.
 * attachView pushes the repository's tools, and later changes to "ids" are parsed into tools and
 * pushed through setActiveTools. detachView drops the view and unregisters the listener, and
 * cleanup releases the repository.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationToolRepository;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationToolRepositoryImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class AnnotationToolsPresenter implements ToolListProvider, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String tag = AnnotationToolsPresenter.class.getSimpleName();
    private AnnotationToolsView view;
    private AnnotationToolRepository toolsProvider;
    private Context context;

    @Override
    public List<AnnotationTool> getTools() {
        return toolsProvider.getTools();
    }

    @Override
    public void detachView() {
        view = null;
        // Uses the same file name and mode as init, so the listener removed here is the one
        // registered there; context must already be set by init.
        SharedPreferences pref = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void cleanup() {
        if (toolsProvider != null) {
            toolsProvider.cleanup();
            toolsProvider = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        Log.d(tag, "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids" key is handled; other keys in the file are ignored. For example, "4;9"
        // gives tools 4 and 9, each built with true. An empty or removed value gives an empty
        // list, which is still pushed and so clears the view.
        if ("ids".equals(key)) {
            List<AnnotationTool> activeTools = new ArrayList<>();
            String ids = sharedPref.getString(key, "");
            if (StringUtils.isNotEmpty(ids)) {
                String[] arr = ids.split(";");
                if (arr != null && arr.length > 0) {
                    for(String id : arr) {
                        // Each entry must be a decimal integer; Integer.parseInt throws
                        // NumberFormatException on anything else, including an empty entry such as
                        // the middle one in "1;;2".
                        activeTools.add(new AnnotationTool(Integer.parseInt(id), true));
                    }
                }
            }

            if (view != null) {
                view.setActiveTools(activeTools);
            }
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        toolsProvider = new AnnotationToolRepositoryImpl();
        toolsProvider.load(this.context);
        SharedPreferences pref = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void initialize(Context context) {
        init(context);
    }

    @Override
    public void attachView(AnnotationToolsView view) {
        this.view = view;
        // Needs toolsProvider, so init must have run before this.
        List<AnnotationTool> activeTools = toolsProvider.getTools();
        this.view.setActiveTools(activeTools);
    }
}
