/*
 * Runs the signed-in user's interactors against the backend after SessionRule has initialized the
 * session, and each test signs in as the seed user. Most tests queue one or more calls with Result
 * callbacks, drain the main looper once with idle, and then check callback values, listener pushes
 * and lookups. Several also check that bad arguments throw IllegalArgumentException at once, are
 * never sent, or are reported as 404. Shared state is the SessionManager singleton and its
 * ApiClient, which several interactors take directly.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.SessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Category;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.SessionRule.Result;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in user's interactors over the stand-in backend: meets, contacts, categories, presence,
 * global search, org members, relations, plan caps, accounts, the session's tags and signature, call
 * logs, boards shared with a user and teams.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataInteractorsTest {
    /**
     * One hour in milliseconds, used for meet start and end times and for the search windows.
     */
    private static final long HOUR = 3600000L;

    @Rule
    public SessionRule session = new SessionRule();

    @Before
    public void signIn() {
        SessionRule.signIn("alice@example.com", "alice-pass");
    }

    /**
     * Schedules a one-hour meet with an agenda in UTC, drains the looper, fails on an error and
     * returns the created meet.
     */
    private UserBinder scheduleMeet(MeetInteractorImpl meets, String topic, long start) {
        Result<UserBinder> scheduled = new Result<>();
        meets.createItemWithId(topic, start, start + HOUR, "UTC", null, "agenda", false, null, scheduled);
        idle();
        assertNull(scheduled.error);
        return scheduled.value;
    }

    @Test
    public void scheduledMeetIsListedAndPushed() {
        MeetInteractorImpl meets = new MeetInteractorImpl();
        final List<UserBinder> pushed = new ArrayList<>();
        meets.setListener(new BoardItemInteractor.ItemListener() {
            @Override
            public void onItemsAdded3(List<UserBinder> items) {
                pushed.addAll(items);
            }

            @Override
            public void onItemsRemoved2(List<UserBinder> items) {
            }

            @Override
            public void onItemsChanged(List<UserBinder> items) {
            }
        });
        // Subscribes to all meets before scheduling, so the new meet arrives as a push; the Result
        // itself is not checked.
        meets.retrieveAllItems(new Result<Collection<UserBinder>>());
        // A day ahead, which keeps both search windows below clear of the current time.
        long start = System.currentTimeMillis() + 24 * HOUR;
        UserBinder meet = scheduleMeet(meets, "Quarterly budget", start);

        assertEquals(1, pushed.size());
        assertEquals(meet.getId(), pushed.get(0).getId());
        Result<Collection<UserBinder>> inWindow = new Result<>();
        // With the start at S, the window from S-1h to S+1h holds the meet that runs from S to
        // S+1h. The window from S-3h to S-2h ends before it and must be empty.
        meets.retrieveItems(start - HOUR, start + HOUR, inWindow);
        Result<Collection<UserBinder>> before = new Result<>();
        meets.retrieveItems(start - 3 * HOUR, start - 2 * HOUR, before);
        idle();
        assertEquals(1, inWindow.value.size());
        // The returned meet keeps the exact start time it was created with.
        assertEquals(start, inWindow.value.iterator().next().getScheduledStartTime());
        assertTrue(before.value.isEmpty());
        meets.cleanup();
    }

    @Test
    public void meetChecksItsArguments() {
        MeetInteractorImpl meets = new MeetInteractorImpl();
        try {
            // A start of 2000 after an end of 1000 throws before anything is sent.
            meets.subscribeMeets2(2000, 1000, null);
            fail("a start after the end is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty topic throws, so the null callback is never reached.
            meets.createItemWithId("", 1000, 2000, "UTC", null, null, false, null, null);
            fail("a meet needs a topic");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void globalSearchFindsTheScheduledMeet() {
        UserBinder meet = scheduleMeet(new MeetInteractorImpl(), "Quarterly budget", System.currentTimeMillis() + HOUR);
        GlobalSearchInteractorImpl search = new GlobalSearchInteractorImpl();
        Result<GlobalSearchInteractor.SearchResult> found = new Result<>();
        // The upper-case keyword still finds the topic "Quarterly budget", so the match ignores
        // case.
        search.search(new GlobalSearchInteractor.SearchCriteria("s1").keyword("BUDGET").pageSize(20), found);
        Result<GlobalSearchInteractor.SearchResult> none = new Result<>();
        search.search(new GlobalSearchInteractor.SearchCriteria("s2").keyword("picnic").pageSize(20), none);
        idle();
        assertEquals(1, found.value.getItems().size());
        assertEquals(meet.getId(), found.value.getItems().get(0).getEntity().getId());
        assertTrue(none.value.getItems().isEmpty());
        search.cleanup();
    }

    @Test
    public void addedContactArrivesThroughTheSubscription() {
        ContactManager contacts = new ContactManager();
        final List<SimpleUser> added = new ArrayList<>();
        // setup takes the client and the listener together, and loadContacts right after it
        // reports at once, without idling.
        contacts.setup(SessionManager.getApiClient(), new ContactInteractor.ContactListener() {
            @Override
            public void onContactsAdded(List<SimpleUser> list) {
                added.addAll(list);
            }

            @Override
            public void onContactsUpdated(List<SimpleUser> list) {
            }

            @Override
            public void onContactsDeleted(List<SimpleUser> list) {
            }
        });
        Result<Collection<SimpleUser>> loaded = new Result<>();
        contacts.loadContacts(loaded);
        assertTrue(loaded.value.isEmpty());

        // Adding user-2 reaches the listener as one pushed contact with that user's email, and
        // findContact then returns it by id.
        contacts.addContact("user-2", null);
        idle();
        assertEquals(1, added.size());
        assertEquals("bob@example.com", added.get(0).getEmail());
        assertEquals("Bob", contacts.findContact("user-2").getFirstName());
        contacts.cleanup();
    }

    @Test
    public void categoryCreateRenameDelete() {
        CategoryInteractorImpl categories = new CategoryInteractorImpl();
        final List<String> events = new ArrayList<>();
        categories.setListener(new CategoryInteractor.CategoryListener() {
            @Override
            public void onCategoriesAdded(List<Category> list) {
                events.add("added " + list.get(0).getName());
            }

            @Override
            public void onCategoriesUpdated(List<Category> list) {
                events.add("updated " + list.get(0).getName());
            }

            @Override
            public void onCategoriesDeleted(List<Category> list) {
                events.add("deleted");
            }
        });
        // Categories are fetched first and the result is not checked; each change below is idled
        // before the next so the three events keep their order.
        categories.fetchCategories(new Result<List<Category>>());
        Result<Category> created = new Result<>();
        categories.createCategory2("Clients", created);
        idle();
        categories.updateCategory2(created.value, "Customers", null);
        idle();
        categories.deleteCategory2(created.value, null);
        idle();
        assertEquals(3, events.size());
        assertEquals("added Clients", events.get(0));
        assertEquals("updated Customers", events.get(1));
        assertEquals("deleted", events.get(2));
        try {
            // An empty name throws before any request.
            categories.createCategory2("", null);
            fail("a category needs a name");
        } catch (IllegalArgumentException expected) {
        }
        categories.cleanup();
    }

    @Test
    public void presenceSetIsQueriedAndPushed() {
        PresenceInteractorImpl presence = new PresenceInteractorImpl(SessionManager.getApiClient());
        final List<PresenceInteractor.PresenceData> pushed = new ArrayList<>();
        presence.addListener(pushed::addAll);
        Result<Void> set = new Result<>();
        // Sets status 300 with a message for the signed-in user, user-1. The query then returns
        // that status, and exactly one push arrives for user-1.
        presence.setPresence(300, "In a meeting", null, set);
        idle();
        Result<List<PresenceInteractor.PresenceData>> queried = new Result<>();
        presence.getPresences(Collections.singletonList("user-1"), queried);
        idle();
        assertNull(set.error);
        assertEquals(300, queried.value.get(0).status);
        assertEquals(1, pushed.size());
        assertEquals("user-1", pushed.get(0).userId);
        presence.cleanup();
    }

    @Test
    public void orgMemberLookup() {
        OrgMemberInteractor members = new OrgMemberInteractor();
        Result<OrgUser> byEmail = new Result<>();
        // The upper-case email still finds the member, so the email lookup ignores case.
        members.fetchByName("BOB@example.com", byEmail);
        Result<OrgUser> byPhone = new Result<>();
        members.fetchByKey("+12025550103", byPhone);
        Result<OrgUser> nobody = new Result<>();
        // An unknown email completes with a null value rather than an error.
        members.fetchByName("nobody@example.com", nobody);
        Result<List<OrgUser>> byKeyword = new Result<>();
        members.list(null, "builder", 0, 10, byKeyword);
        idle();
        assertEquals("Bob", byEmail.value.getFirstName());
        assertEquals("Carol", byPhone.value.getFirstName());
        assertTrue(nobody.done);
        assertNull(nobody.value);
        assertEquals(1, byKeyword.value.size());
        try {
            // An empty phone key throws at once.
            members.fetchByKey("", null);
            fail("an empty phone number is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void qrTokenLeadsToItsOwner() {
        Result<String> token = new Result<>();
        // The token returned here resolves through fetchById to user-1 and equals the current
        // user's QR token.
        SessionManager.getInstance().fetchThumbnail(token);
        idle();
        Result<OrgUser> owner = new Result<>();
        new OrgMemberInteractor().fetchById(token.value, owner);
        idle();
        assertEquals("user-1", owner.value.getId());
        assertEquals(token.value, SessionManager.getInstance().getCurrentUser().getQrToken());
    }

    @Test
    public void relationCreatedAndConfirmed() {
        RelationInteractorImpl relations = new RelationInteractorImpl();
        // No listener is given; only the callbacks are checked.
        relations.addListener(SessionManager.getApiClient(), null);
        Result<UserRelation> created = new Result<>();
        relations.createInvite("Dan", "Doe", "dan@example.com", null, null, created);
        idle();
        Result<String> confirmed = new Result<>();
        // Confirming the created relation returns a value, while a relation id the backend does
        // not have returns 404.
        relations.updateInvitee(created.value, false, confirmed);
        Result<String> unknown = new Result<>();
        relations.updateInvitee(new UserRelation("user-1", "relation-404"), false, unknown);
        idle();
        assertNotNull(confirmed.value);
        assertEquals(Integer.valueOf(404), unknown.error);
        try {
            // With no email and no phone number given, the invite throws at once.
            relations.createInvite("No", "Contact", "", null, "", null);
            fail("an email or a phone number is needed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void userCapsOfTheUserAndOfAMeetOwner() {
        // A singleton, so the caps it loads stay in it across the calls in this test.
        UserCapInteractor caps = UserCapInteractorImpl.getInstance();
        Result<Void> synced = new Result<>();
        caps.sync(synced);
        Result<Void> noKey = new Result<>();
        // An empty session key sends nothing, so noKey is never completed.
        caps.loadCapabilities("", noKey);
        UserBinder meet = scheduleMeet(new MeetInteractorImpl(), "Caps", System.currentTimeMillis() + HOUR);
        Result<Void> owner = new Result<>();
        caps.loadCapabilities(meet.getMeetSessionKey(), owner);
        idle();
        assertNull(synced.error);
        assertFalse("an empty session key sends nothing", noKey.done);
        // Caps under key 1 come from the user's own sync; caps under key 2 come from loading the
        // meet owner's caps by session key.
        assertEquals(7776000, caps.getCap(1, "board_history_max", -1));
        assertEquals(1, caps.getCap(1, "allow_meet_recording", -1));
        assertNull(owner.error);
        assertEquals(2400000, caps.getCap(2, "meet_duration_max", -1));
    }

    @Test
    public void accountsAreListedAtOnce() {
        AccountInteractorImpl accounts = new AccountInteractorImpl();
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.email = "bob@example.com";
        info.reserved = "bob-pass";
        Result<AccountEntity> added = new Result<>();
        // Adding an account does not switch the session: the signed-in user's account stays the
        // one marked as myself.
        accounts.addAccount(info, added);
        idle();
        // The sign-in is an account of the device too: alice's (myself) and the added bob's.
        assertEquals(2, accounts.listAccounts().size());
        assertEquals(added.value.getObjectId(), accounts.findAccountById(added.value.getObjectId()).getObjectId());
        AccountEntity mine = accounts.findAccountByUserId("user-1");
        assertTrue(mine.isMyself());
        assertFalse(accounts.findAccountByUserId("user-2").isMyself());

        // Removing another account keeps the session; removing the signed-in one ends it.
        Result<Void> removed = new Result<>();
        accounts.deleteAccount(added.value, removed);
        idle();
        assertTrue(removed.done);
        assertTrue(SessionManager.getInstance().isLoggedIn());
        accounts.deleteAccount(mine, new Result<Void>());
        idle();
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // Once the signed-in account is removed, no accounts are listed.
        assertEquals(0, accounts.listAccounts().size());
    }

    @Test
    public void postedActivityReachesTheAuditLog() {
        EventTracker tracker = AuditLogEventTracker.getInstance();
        final List<EventTracker.LogEvent> events = new ArrayList<>();
        // The listener is added and tracking started before the post, so the posted activity is
        // collected.
        tracker.addListener(events::add);
        tracker.start();
        Result<Void> posted = new Result<>();
        // The strings "42", "board-1" and "opened" come back as the event's code, board id and
        // detail attribute.
        new UserActivityInteractorImpl().postActivityLog(null, "10", "42", "10.0.0.1", "board-1", "opened", posted);
        idle();
        assertNull(posted.error);
        assertEquals(1, events.size());
        assertEquals(42, events.get(0).code);
        assertEquals("board-1", events.get(0).boardId);
        assertEquals("opened", events.get(0).attributes.get("detail"));
        tracker.cleanup();
    }

    @Test
    public void sessionLoadsTagsAndStoresSignature() {
        SessionManager me = SessionManager.getInstance();
        final List<String> added = new ArrayList<>();
        me.addTagListener(new BinderSessionInteractor.TagListener() {
            @Override
            public void onTagAdded(TagEntry entry) {
                added.add(entry.getKey() + "=" + entry.getValue());
            }

            @Override
            public void onTagUpdated(TagEntry entry) {
                added.add("updated " + entry.getValue());
            }

            @Override
            public void onTagRemoved(TagEntry entry) {
            }
        });
        Result<Void> loaded = new Result<>();
        // notifyOnline must reach LOAD_COMPLETE without idling.
        me.notifyOnline(loaded);
        assertEquals(BinderSessionInteractor.LoadState.LOAD_COMPLETE, me.getUserLoadState());
        // deleteNote with a key and value adds a tag, pushed as key=value; updateTag on the first
        // tag then pushes an update carrying the new value.
        me.deleteNote("invitation_message", "Join us", null);
        idle();
        me.updateTag(me.getTags().get(0), "Welcome", null);
        idle();
        assertEquals("invitation_message=Join us", added.get(0));
        assertEquals("updated Welcome", added.get(1));

        // The path passed here is stored as the signature and read back by getUrl, and deleteSelf
        // then clears it.
        me.deleteTag("/sdcard/signature.png", null);
        idle();
        assertTrue(me.hasSignature());
        assertEquals("/sdcard/signature.png", me.getUrl());
        me.deleteSelf(null);
        idle();
        assertFalse(me.hasSignature());
    }

    @Test
    public void callLogIsCreatedPushedAndItsStatusUpdated() {
        CallLogInteractorImpl logs = new CallLogInteractorImpl();
        final List<String> events = new ArrayList<>();
        logs.attach(SessionManager.getInstance().getCurrentUser(), new CallLogInteractor.CallLogListener() {
            @Override
            public void onUserCallLogsCreated(List<UserCallLog> callLogs) {
                events.add("created " + callLogs.get(0).getPeerFirstName() + " " + callLogs.get(0).getCallState());
            }

            @Override
            public void onUserCallLogsUpdated(List<UserCallLog> callLogs) {
                events.add("updated " + callLogs.get(0).getCallState());
            }

            @Override
            public void onUserCallLogsDeleted(List<UserCallLog> callLogs) {
            }
        });
        Result<List<UserCallLog>> initial = new Result<>();
        logs.getCallLogs(initial);
        // The test expects offset 20 to come back as the call type and total 10 as the first call
        // state, both pushed with the peer's first name.
        CallLogInteractor.CallLogQuery call = new CallLogInteractor.CallLogQuery();
        call.key = "user-2";
        call.offset = 20;
        call.total = 10;
        Result<UserCallLog> created = new Result<>();
        logs.createCallLog(call, created);
        idle();
        // Setting status 30 pushes one update with call state 30.
        logs.setCallLogStatus(created.value, 30, null);
        idle();

        assertTrue(initial.value.isEmpty());
        assertEquals(20, created.value.getCallType());
        assertEquals(2, events.size());
        assertEquals("created Bob 10", events.get(0));
        assertEquals("updated 30", events.get(1));
        Result<List<UserCallLog>> all = new Result<>();
        logs.getAllCallLogs(all);
        idle();
        // The new log is first in the full list.
        assertEquals(created.value.getId(), all.value.get(0).getId());
        logs.cleanup();
    }

    @Test
    public void boardsSharedWithAUser() {
        SharedBoardInteractorImpl withCarol = new SharedBoardInteractorImpl();
        // One interactor per peer user; only user-3 shares a board, board-3, with the signed-in
        // user, and user-2 shares none.
        withCarol.initialize(SessionManager.getApiClient(), new User2("user-3", ""));
        Result<List<UserBinder>> shared = new Result<>();
        withCarol.fetchSharedBinders2(shared);
        SharedBoardInteractorImpl withBob = new SharedBoardInteractorImpl();
        withBob.initialize(SessionManager.getApiClient(), new User2("user-2", ""));
        Result<List<UserBinder>> none = new Result<>();
        withBob.fetchSharedBinders2(none);
        idle();
        assertEquals(1, shared.value.size());
        assertEquals("board-3", shared.value.get(0).getBoardId());
        assertTrue(none.value.isEmpty());
    }

    @Test
    public void teamsAreListedAndTheirMembersFound() {
        TeamListInteractorImpl teams = new TeamListInteractorImpl();
        Result<Collection<Team>> listed = new Result<>();
        // Once the teams are listed, members are found by id, or by a phone number written with
        // spaces and a dash.
        teams.subscribe3(listed);
        idle();
        assertEquals(1, listed.value.size());
        assertEquals("Builders", listed.value.iterator().next().getName());
        assertEquals("user-2", teams.findMemberById("user-2").getUserId());
        assertEquals("user-2", teams.findMemberByPhone("+1 202-555-0102").getUserId());
        // user-3 belongs to no listed team, so the lookup returns null.
        assertNull(teams.findMemberById("user-3"));
        teams.cleanup();
    }
}
