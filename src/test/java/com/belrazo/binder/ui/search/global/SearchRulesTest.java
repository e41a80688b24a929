/*
 * Runs GlobalSearchPresenterImpl against entries created through the HomeSession rule, with a view
 * that only records what it is handed. Each call to the view adds the size of its result list to
 * pages, or -1 for "no results", so a test asserts the whole run as one list of numbers. The last
 * argument to startSearch chooses a new search (false) or a load-more (true). Every search is
 * followed by HomeSession.idle(), so each reply reaches the view before the next call and pages
 * keeps the call order.
 */
package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The global search presenter's rules over the server's search: a load-more asks for the page after
 * the results already shown, and the sender and date filters narrow the hits.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    @Rule
    public HomeSession session = new HomeSession();

    private GlobalSearchPresenterImpl presenter;
    /**
     * Shared by every view callback and filled in call order; JUnit builds a new test instance per
     * method, so each test starts with an empty list.
     */
    private final List<Integer> pages = new ArrayList<>();

    @Before
    public void start() {
        // The session is signed in before the presenter is made and initialized, so the searches
        // that follow run in that session.
        session.signIn("alice@example.com", "alice-pass");
        presenter = new GlobalSearchPresenterImpl();
        presenter.initialize(null);
        presenter.attachView(new GlobalSearchView() {
            @Override
            public void showResults(List<GlobalSearchInteractor.SearchItem> items) {
                // A first page and a load-more page both add only their size, so the tests tell
                // them apart by position in pages alone.
                pages.add(items.size());
            }

            @Override
            public void showMoreResults(List<GlobalSearchInteractor.SearchItem> items) {
                pages.add(items.size());
            }

            @Override
            public void showNoResults() {
                // -1 cannot be a list size, so an empty-result call stays distinct from an empty
                // page handed to showMoreResults, which adds 0.
                pages.add(-1);
            }

            @Override
            public void showErrorMessage(String msg) {
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showError(String message) {
            }
        });
    }

    /**
     * Creates a conversation named "Notes", then makes count calls to addMembers on an interactor
     * bound to its board, carrying the texts "Note 0" to "Note count-1". Each idle lets the queued
     * work finish before the next step.
     */
    private static void messages(int count) {
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder("Notes", HomeSession.<UserBinder>into(created));
        // Without this idle, created would still be empty and get(0) below would fail.
        HomeSession.idle();
        MemberRequestInteractorImpl chat = new MemberRequestInteractorImpl();
        chat.addBinderListener(new Board(((UserBinder) created.get(0)).getBoardId()), null);
        for (int i = 0; i < count; i++) {
            chat.addMembers("Note " + i, null, null, null);
        }
        HomeSession.idle();
    }

    @Test
    public void loadMoreAsksForThePageAfterTheResultsShown() {
        messages(45);
        presenter.startSearch("note", "message", null, null, null, false);
        HomeSession.idle();
        presenter.startSearch("note", "message", null, null, null, true);
        HomeSession.idle();
        presenter.startSearch("note", "message", null, null, null, true);
        HomeSession.idle();
        // With 45 entries the first search shows 40, the first load-more the remaining 5 (45 -
        // 40), and the second load-more an empty page (0), not the no-results call.
        assertEquals(Arrays.asList(40, 5, 0), pages);
    }

    @Test
    public void senderAndDateFiltersNarrowTheHits() {
        messages(2);
        long now = System.currentTimeMillis();
        presenter.startSearch("note", "message", null, Collections.singletonList("user-1"), null, false);
        HomeSession.idle();
        presenter.startSearch("note", "message", null, Collections.singletonList("user-2"), null, false);
        HomeSession.idle();
        presenter.startSearch("note", "message", null, null,
                new GlobalSearchInteractor.DateRange(now - 86400000L, now + 60000L), false);
        HomeSession.idle();
        presenter.startSearch("note", "message", null, null,
                new GlobalSearchInteractor.DateRange(now - 2 * 86400000L, now - 86400000L), false);
        HomeSession.idle();
        // Two entries, so a match shows 2. The "user-1" filter keeps both and "user-2" keeps none.
        // The window from one day (86400000 ms) before now to a minute after holds the entries
        // just made. The window ending a day ago holds none.
        assertEquals(Arrays.asList(2, 0, 2, 0), pages);
    }
}
