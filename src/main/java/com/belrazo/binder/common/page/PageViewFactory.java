package com.belrazo.binder.common.page;

import android.content.Context;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;

/**
 * Makes the view of a page of the given type. Every page type shows its image with its
 * annotations.
 */
public class PageViewFactory {
    private static final PageViewFactory instance = new PageViewFactory();

    public static PageViewFactory getInstance() {
        return instance;
    }

    public PageView createPageView(Context context, int type) {
        return new AnnotationView(context, null);
    }
}
