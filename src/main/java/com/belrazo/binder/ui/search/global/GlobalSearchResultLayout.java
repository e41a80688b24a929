/*
 * Shows global search results: a horizontal type filter bar, a paged result list, a count label, a
 * progress bar, and an empty pane that doubles as an error pane. The owner calls showLoading
 * before a search, then setResultData or appendResults when results arrive, or showError when the
 * search fails, and hideProgress to stop the spinner. User actions flow back through
 * ResultActionListener, which covers reaching the list end, the empty-pane button and the retry
 * link. Type taps go through the type adapter's listener. Search text, filter clicks and load-more
 * state are handed on to the result adapter.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.button.MaterialButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import android.widget.ProgressBar;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchResultLayout extends ConstraintLayout {
    /**
     * Gets load-more, empty-button and retry events, and is also passed to the result adapter as
     * its result-limit listener.
     */
    private ResultActionListener resultActionListener;
    private SearchResultAdapter resultAdapter;
    private Context context;
    private static final String TAG = GlobalSearchResultLayout.class.getSimpleName();
    private TextView resultCountView;
    private ProgressBar progressBar;
    private RecyclerView typeRecyclerView;
    private SearchTypeAdapter typeAdapter;
    /**
     * Stored copy of the type listener that is also pushed into the type adapter.
     */
    private SearchTypeAdapter.OnSearchTypeListener typeActionListener;
    private RecyclerView resultRecyclerView;
    private boolean isScrolling;
    private View emptyView;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private MaterialButton searchButton;

    public GlobalSearchResultLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Inflates the layout, then wires in order the horizontal type bar, the vertical result list
     * with its paging scroll listener, the empty-pane views and button, and finally the count
     * label and progress bar.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_result, this);

        typeRecyclerView = view.findViewById(R.id.recyclerView_type);
        typeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Mode 1: horizontal filter bar above the results
        typeAdapter = new SearchTypeAdapter(getContext(),1);
        typeAdapter.setListener(typeActionListener);
        typeRecyclerView.setAdapter(typeAdapter);

        resultRecyclerView = view.findViewById(R.id.search_result_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        resultRecyclerView.setLayoutManager(layoutManager);
        resultAdapter = new SearchResultAdapter(context);
        resultRecyclerView.setAdapter(resultAdapter);
        resultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Paging is checked only when a scroll comes to rest, so each stop makes one check
                // rather than one per scrolled frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                    int lastVisibleItemPosition = -1;

                    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    // Reached the last item: ask for the next page
                    if (lastVisibleItemPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (resultActionListener != null) {
                            resultActionListener.onLoadMore();
                        }
                    }


                } else {
                    isScrolling = true;
                }
            }

        });
        errorTitleView = view.findViewById(R.id.tv_search_error_title);
        errorMessageView = view.findViewById(R.id.tv_search_error_msg);
        emptyView  = view.findViewById(R.id.search_result_empty);
        searchButton = view.findViewById(R.id.button_result_empty);
        // Custom button colours apply only on Android 10 and later. In dark mode the button opts
        // out of force-dark and gets grey text on a black tint; in light mode it gets a
        // transparent tint. Earlier versions keep the layout's own styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AppUtils.isDarkMode(context)){
                searchButton.setForceDarkAllowed(false);
                searchButton.setTextColor(BinderAppManager.getColor2(R.color.mxGrey40));
                ColorStateList colorStateList  = ColorStateList.valueOf(Color.BLACK);
                searchButton.setBackgroundTintList(colorStateList);
            }else {
            ColorStateList colorStateList  = ColorStateList.valueOf(BinderAppManager.getColor2(R.color.transparent_color));
            searchButton.setBackgroundTintList(colorStateList);
            searchButton.setTextColor(BinderAppManager.getColor2(R.color.mxCommon3_60));
            }

        }
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultActionListener != null){
                    resultActionListener.onEmptyButtonClick();
                }
            }
        });
        resultCountView = view.findViewById(R.id.tv_result_count);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progressbar);
    }


    /**
     * Hands the loading flag and its scope to the result adapter.
     */
    public void setLoadingMore(boolean isLoading, int scope) {
        resultAdapter.setFilterState(isLoading, scope);
    }


    /**
     * Starts a fresh search view: it clears the rows, hides the empty pane and shows the spinner.
     * hideProgress is the matching call once results or an error arrive.
     */
    public void showLoading() {
        if (resultAdapter != null) {
            resultAdapter.setResults(new ArrayList<>());
        }
        if (emptyView != null){
            emptyView.setVisibility(GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void setFromBinderSearch(Board binder) {
        if (typeAdapter != null) {
            typeAdapter.populateTypes(binder);
        }
    }

    public void setKeyWords(String keywords) {

        if (resultAdapter != null) {
            resultAdapter.setSearchText(keywords);
        }

    }

    public void setOnFilterClickListener(OnClickListener listener) {
        if (resultAdapter != null) {
            resultAdapter.setFilterClickListener(listener);
        }
    }

    /**
     * One listener serves both this layout's callbacks and the adapter's result-limit callback.
     */
    public void setOnResultActionListener(ResultActionListener listener) {
        if (resultAdapter != null) {
            resultAdapter.setResultLimitListener(listener);
        }
        this.resultActionListener = listener;
    }

    /**
     * Replaces the rows with a first page, scrolls back to the top and refreshes the empty pane.
     * item must not be null because its size is logged first.
     */
    public void setResultData(List<GlobalSearchInteractor.SearchItem> item) {
        Log.i(TAG,"item.size=="+ item.size());

        if (resultAdapter != null) {
            resultAdapter.setResults(item);
        }
        if (resultRecyclerView != null){
            resultRecyclerView.scrollToPosition(0);
        }
        updateEmptyState();
    }

    /**
     * Marks the given type as selected in the filter bar.
     */
    public void setSelectPos(String type) {
        if (typeAdapter != null) {
            typeAdapter.selectType(type);
        }
    }

    public void setTypeActionListener(SearchTypeAdapter.OnSearchTypeListener typeActionListener) {
        this.typeActionListener = typeActionListener;
        if (typeAdapter != null) {
            typeAdapter.setListener(typeActionListener);
        }
    }



    /**
     * Adds further rows after the current ones without scrolling, then refreshes the empty pane;
     * item must not be null.
     */
    public void appendResults(List<GlobalSearchInteractor.SearchItem> item) {
        Log.i(TAG,"addResultData item.size=="+ item.size());
        if (resultAdapter != null){
            resultAdapter.appendResults(item);
        }
        updateEmptyState();
    }

    /**
     * Shows the pane when the adapter holds at most one item: a count of 1 gives 0, which is not
     * above zero, so the pane shows, while a count of 2 hides it. It also restores the no-results
     * title and button and hides the error line that showError may have left.
     */
    private void updateEmptyState() {
        if ((resultAdapter != null) && (emptyView != null)) {
            emptyView.setVisibility(resultAdapter.getItemCount() -1 > 0 ? GONE : VISIBLE);
            searchButton.setVisibility(VISIBLE);
            errorTitleView.setText(BinderAppManager.getLocalizedString(R.string.No_Results_Found));
            errorMessageView.setVisibility(GONE);
        }
    }
    


    public void hideProgress() {
        if (progressBar != null){
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Turns the empty pane into an error pane: the count reads zero results, the title reports a
     * failure, the search button hides and the message line gets a retry link.
     */
    public void showError() {
        if (resultCountView != null) {
            resultCountView.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_Results),"0"));
        }

        if (emptyView != null){
            emptyView.setVisibility(VISIBLE);
        }
        if (errorTitleView != null ){
            errorTitleView.setText(R.string.Something_went_wrong);
        }
        if (searchButton != null) {
            searchButton.setVisibility(GONE);
        }
        if (errorMessageView != null) {
            errorMessageView.setVisibility(VISIBLE);
            showErrorLink(BinderAppManager.getLocalizedString(R.string.Try_again),BinderAppManager.getLocalizedString(R.string.We_were_not_able_to_complete_your_search));
        }
    }

    /**
     * Builds message followed by link as one spannable string. A clickable span makes the link
     * text call onRetryClick, and an image span draws that same tail as a bitmap of a TextView in
     * the theme's primary colour.
     */
    public void showErrorLink(String link, String message) {

        StringBuffer buffer=new StringBuffer(message);
        buffer.append(link);
        SpannableString spanStr=new SpannableString(buffer);

        // The link text is rendered into a bitmap and shown as an image span
        TextView textView = new TextView(getContext());
        textView.setText(link);

        textView.setTextColor(ThemeManager.getInstance().getPrimaryColor());
        textView.setGravity(Gravity.CENTER_VERTICAL);

        ClickableSpan clickableSpan=new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
               if(resultActionListener != null ){
                   resultActionListener.onRetryClick();
               }
            }
        };
        // The clickable range starts at the first occurrence of link, which is the tail unless the
        // message itself contains the link text.
        spanStr.setSpan(clickableSpan, buffer.indexOf(link), buffer.indexOf(link)+link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Bitmap bitmap = captureViewBitmap(textView);
        Drawable drawable = new BitmapDrawable(bitmap);
        // captureViewBitmap has already laid the TextView out, so its width and height here are
        // its measured text size.
        drawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());
        spanStr.setSpan(new ImageSpan(drawable), buffer.length() - link.length(), buffer.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        errorMessageView.setText(spanStr);
        // LinkMovementMethod makes the clickable span respond to taps, and the transparent
        // highlight hides the tap flash.
        errorMessageView.setHighlightColor(Color.TRANSPARENT);
        errorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Measures the view with unconstrained specs so it takes its natural size, lays it out at that
     * size, and returns its drawing cache as the bitmap.
     */
    private Bitmap captureViewBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Events this layout reports back to its owner.
     */
    interface ResultActionListener {
        void onLoadMore();
        void onEmptyButtonClick();
        void onRetryClick();
    }
}
