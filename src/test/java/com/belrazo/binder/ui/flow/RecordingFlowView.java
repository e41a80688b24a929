package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow screen's view as the presenters drive it: what they showed is kept.
 */
public class RecordingFlowView implements FlowView {
    public BinderFlow shownFlow;
    public final List<Feed> loadedFeeds = new ArrayList<>();
    public final List<Feed> newFeeds = new ArrayList<>();
    public List<Member> members;
    public int refreshes;
    public int errors;
    public boolean closed;
    public boolean baseObjectGone;

    @Override
    public void showBinder(BinderFlow flow) {
        shownFlow = flow;
    }

    @Override
    public void insertFeeds(List<Feed> feeds) {
        loadedFeeds.addAll(feeds);
    }

    @Override
    public void removeFeeds(List<Feed> feeds) {
        newFeeds.addAll(feeds);
    }

    @Override
    public void showNotes(List<Member> notes) {
        members = notes;
    }

    @Override
    public void showLoadingView() {
        refreshes++;
    }

    @Override
    public void showError(int errorCode, String message) {
        errors++;
    }

    @Override
    public void showError(String message) {
        errors++;
    }

    @Override
    public void showEmptyState() {
        baseObjectGone = true;
    }

    @Override
    public void onClose() {
        closed = true;
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showNetworkError() {
    }

    @Override
    public void showMedia(List<Bot> media) {
    }

    @Override
    public void showFeeds(List<Feed> feeds) {
    }

    @Override
    public void appendFeeds(List<Feed> feeds) {
    }

    @Override
    public void clearFeeds() {
    }

    @Override
    public void hideEmptyView() {
    }

    @Override
    public void showAttachment(BinderFile attachment) {
    }

    @Override
    public void finishView() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }
}
