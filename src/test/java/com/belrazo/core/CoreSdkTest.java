/*
 * Runs CoreSdk against a local BackendWebServer. Before each test, SessionManager is initialized
 * with a temporary cache folder and the server's domain, and CoreSdk is started on the same
 * domain. After each test the app manager, the session and the server are ended. Most tests sign
 * in first, which fills the relation store, board relation cache, subscription and transaction
 * board caches, and starts the org fetch. Local results need one main-looper pass, but answers
 * from the server's thread are polled for with short sleeps between passes.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.isdk.network.NetworkNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The shared caches and managers CoreSdk hands out, over the client SessionManager creates and the
 * backend stand-ins: relations, subscribed and transaction boards filled on sign-in, the org by
 * domain, feature flags from resources; a local board made with a contact and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {
    /**
     * Gives every test its own empty cache directory, used as the config's cache path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendWebServer web;
    private Application app;

    @Before
    public void start() throws IOException {
        // The server is started first so its domain URL can go into the config.
        web = BackendWebServer.start();
        app = RuntimeEnvironment.getApplication();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = folder.getRoot().getPath();
        config.domainUrl = web.getDomainUrl();
        // SessionManager and CoreSdk receive the same domain URL, so both talk to the server
        // started above.
        SessionManager.getInstance().initialize(app, config);
        CoreSdk.getInstance().init(app, config.domainUrl);
    }

    @After
    public void stop() {
        // Ends the client as the app does (also when the app had started its own).
        BinderAppManager.getInstance().cleanup(true);
        // The server is stopped last, after the app manager and session that use it have been
        // cleaned up.
        SessionManager.getInstance().cleanup();
        web.stop();
    }

    /**
     * Runs every task already queued on Robolectric's main looper. Work that another thread posts
     * later is not covered, which is why idleUntil exists.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for work answered from another thread (the web stand-in) to reach the main looper.
     */
    private static void idleUntil(List<?> results) throws InterruptedException {
        // Makes at most 200 rounds of a 10 ms sleep plus one looper pass, about two seconds, and
        // stops early once a result is present. On timeout it returns without failing, and the
        // caller's get(0) then throws IndexOutOfBoundsException.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * The sign-in must finish within a single looper pass, or isReady is still false and the
     * assertion fails.
     */
    private void signIn(String email, String password) {
        UserInteractor.getInstance().login(email, null, password, null, false, null);
        idle();
        assertTrue(CoreSdk.getInstance().isReady());
    }

    /**
     * Success adds the result itself, which may be null, and failure adds the boxed error code.
     * Callers tell them apart by value or type, for example a board id string against 404.
     */
    private static <T> ResultCallback<T> into(final List<Object> results) {
        return new ResultCallback<T>() {
            @Override
            public void onCompleted(T result) {
                results.add(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                results.add(errorCode);
            }
        };
    }

    @Test
    public void relationsFillFromTheStandInOnceSignedIn() {
        final List<Boolean> states = new ArrayList<>();
        // Registered before sign-in so the one network state change reported during sign-in is
        // caught.
        CoreSdk.getInstance().addNetworkStateListener(states::add);
        signIn("alice@example.com", "alice-pass");
        assertEquals(1, states.size());

        RelationStore relations = CoreSdk.getInstance().getRelationStore();
        List<UserRelation> held = relations.getEntities();
        assertEquals(1, held.size());
        assertEquals("user-3", held.get(0).getUserId());
        // contains is asked with a fresh User2 that carries only the id and an empty second field,
        // so matching must not rely on the same object.
        assertTrue(relations.contains(new User2("user-3", "")));
        assertFalse(relations.contains(new User2("user-2", "")));
        // The board relation cache must hand back a relation equal to the one the store holds for
        // user-3.
        assertEquals(held.get(0), CoreSdk.getInstance().getBoardRelationCache().getRelationById("user-3"));
    }

    @Test
    public void relationBoardsAreMappedToTheirRelation() {
        signIn("alice@example.com", "alice-pass");
        BoardRelationCache boards = CoreSdk.getInstance().getBoardRelationCache();
        UserRelation carol = boards.getRelationById("user-3");

        Collection<UserBinder> all = boards.getAllBoards();
        assertEquals(1, all.size());
        UserBinder board = all.iterator().next();
        assertEquals("board-3", board.getBoardId());
        // The result of getBoardsOf is copied into an ArrayList so it compares by list equality
        // whatever collection type it is.
        assertEquals(Collections.singletonList(board), new ArrayList<>(boards.getBoardsOf(carol)));
        assertEquals(carol, boards.getRelationForBoard(board));
    }

    @Test
    public void aNewRelationIsPushedToTheRelationStore() {
        signIn("alice@example.com", "alice-pass");
        RelationStore relations = CoreSdk.getInstance().getRelationStore();
        final List<Collection<UserRelation>> added = new ArrayList<>();
        // Added after sign-in, so only the invite's addition is recorded; update and delete events
        // are ignored.
        relations.addCollectionListener(new CollectionListener<UserRelation>() {
            @Override
            public void onAdded(Collection<UserRelation> items) {
                added.add(items);
            }

            @Override
            public void onUpdated(Collection<UserRelation> items) {
            }

            @Override
            public void onDeleted(Collection<UserRelation> items) {
            }
        });

        RelationInteractorImpl invites = new RelationInteractorImpl();
        // The invite interactor is given the session's ApiClient before createInvite, with a null
        // second argument.
        invites.addListener(SessionManager.getApiClient(), null);
        invites.createInvite("Bob", "Builder", "bob@example.com", null, null, null);
        idle();

        assertEquals(1, added.size());
        assertEquals("user-2", added.get(0).iterator().next().getUserId());
        assertTrue(relations.contains(new User2("user-2", "")));
        // The store grows from the one relation loaded at sign-in (user-3) to two.
        assertEquals(2, relations.getEntities().size());
    }

    @Test
    public void subscribedAndTransactionBoardsFillFromTheStandIn() {
        signIn("alice@example.com", "alice-pass");

        List<UserBinder> subscribed = CoreSdk.getInstance().getSubscriptionBoardCache().getEntities();
        assertEquals(1, subscribed.size());
        assertEquals("board-1", subscribed.get(0).getBoardId());

        TransactionBoardCache transactions = CoreSdk.getInstance().getTransactionBoardCache();
        // getTags takes a nullable Boolean filter. null and false both return the single tag
        // value, and true returns none, so the one transaction falls on the false side of that
        // filter.
        assertEquals(Collections.singletonList("Car"), transactions.getTags(null, "Loan_Type"));
        assertEquals(Collections.singletonList("Car"), transactions.getTags(false, "Loan_Type"));
        assertTrue(transactions.getTags(true, "Loan_Type").isEmpty());
        List<Transaction> loans = transactions.getEntities();
        assertEquals(1, loans.size());
        assertEquals("transaction-1", loans.get(0).getId());
    }

    @Test
    public void orgByDomainComesFromTheWebStandInAndStaysUnpaid() throws InterruptedException {
        List<Object> results = new ArrayList<>();
        // No sign-in is needed; the lookup goes to the server by domain and its answer arrives
        // from another thread, hence idleUntil.
        CoreSdk.getInstance().getGroupManager().getGroupByDomain(web.getDomainUrl(), into(results));
        idleUntil(results);

        OrgEntity org = (OrgEntity) results.get(0);
        assertEquals("Belrazo Demo", org.getName());
        // The org name and subscription status are the values the local server returns for its
        // domain.
        assertEquals(300, org.getSubscriptionStatus());
    }

    @Test
    public void orgByDomainFailsWhenNoServerAnswers() throws InterruptedException {
        // The URL is kept before stopping the server, so the lookup targets an address where
        // nothing listens any more. The failure reaches onError as -1.
        String nowhere = web.getDomainUrl();
        web.stop();
        List<Object> results = new ArrayList<>();
        CoreSdk.getInstance().getGroupManager().getGroupByDomain(nowhere, into(results));
        idleUntil(results);

        assertEquals(-1, results.get(0));
    }

    @Test
    public void theOrgIsFetchedOnceSignedIn() throws InterruptedException {
        signIn("alice@example.com", "alice-pass");
        GroupManager groups = CoreSdk.getInstance().getGroupManager();
        // Polls like idleUntil, but on hasGroup, since the org fetch that sign-in starts is
        // answered from the server thread.
        for (int i = 0; i < 200 && !groups.hasGroup(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertTrue(groups.hasGroup());
        assertEquals("Belrazo Demo", groups.getGroup().getName());
    }

    @Test
    public void loadingTheOrgOfflineFailsAtOnce() {
        NetworkNotifier network = NetworkNotifier.getInstance();
        ApiClient.NetworkType before = network.getNetworkType();
        network.setNetworkType2(ApiClient.NetworkType.NONE);
        try {
            List<Object> results = new ArrayList<>();
            // With the network type NONE, loadGroup calls back before returning, so no looper pass
            // is needed to see error code 3000.
            CoreSdk.getInstance().getGroupManager().loadGroup(into(results));
            assertEquals(Collections.singletonList(3000), results);
        } finally {
            // NetworkNotifier is a shared singleton, so the previous network type is restored even
            // when an assertion fails.
            network.setNetworkType2(before);
        }
    }

    @Test
    public void featureFlagsReadTheAppResources() {
        FeatureFlags flags = FeatureFlags.getInstance();
        // Both flags come from boolean resources bundled with the app.
        assertTrue(flags.isEnabled(R.bool.enable_todo));
        assertFalse(flags.isEnabled(R.bool.disable_telephony));
    }

    @Test
    public void aLocalBoardWithAContactIsCreatedAndDeleted() {
        signIn("alice@example.com", "alice-pass");
        BinderInteractorImpl binders = new BinderInteractorImpl();
        final List<String> events = new ArrayList<>();
        binders.setListener(new BinderInteractor2.BinderListener() {
            @Override
            public void onBindersAdded(List<UserBinder> added) {
                events.add("added " + added.get(0).getBoardId());
            }

            @Override
            public void onBindersRemoved(List<UserBinder> removed) {
                events.add("removed " + removed.get(0).getId());
            }

            @Override
            public void onBindersUpdated(List<UserBinder> updated) {
            }
        });
        // Lets pending work from sign-in and listener setup run first, so events holds only what
        // the board creation and deletion cause.
        idle();
        List<Object> created = new ArrayList<>();
        // On success the callback receives the new board's id. That id is matched against the
        // added event's board id and then passed to the delete calls.
        LocalBoardUtils.createLocalBoard2(new User2("user-2", ""), into(created));
        idle();
        assertEquals(Collections.singletonList("added " + created.get(0)), events);
        List<Object> deleted = new ArrayList<>();
        LocalBoardUtils.deleteLocalBoard2((String) created.get(0), into(deleted));
        idle();
        // A successful delete completes with a null result. The removed event reports getId, which
        // starts with "userboard-", and not the board id used in the added event.
        assertEquals(Collections.singletonList(null), deleted);
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("removed userboard-"));
        List<Object> again = new ArrayList<>();
        LocalBoardUtils.deleteLocalBoard2((String) created.get(0), into(again));
        idle();
        // Deleting the same id a second time fails with error code 404 instead of completing
        // again.
        assertEquals(Collections.singletonList(404), again);
        binders.cleanup();
    }
}
