/*
 * Sends two voice comments into a newly created chat and checks how the first one shows in the
 * chat's feeds. The binder is created and drained first, and the chat interactor is then bound to
 * its board. Both comments are queued before a single idle, and the full feed list is loaded
 * afterwards. The first comment must follow the chat's creation feed, belong to the signed-in
 * user, and carry its recording path, duration and text.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.SessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionRule.Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A voice message in a chat (MemberRequestInteractorImpl.createComment): it becomes the chat's newest feed, a board
 * comment of the signed-in user carrying the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {
    @Rule
    public SessionRule session = new SessionRule();

    @Test
    public void voiceMessageIsMyNewestFeed() {
        SessionRule.signIn("alice@example.com", "alice-pass");
        Result<UserBinder> created = new Result<>();
        new BinderInteractorImpl().createBinder("Voice", created);
        idle();
        MemberRequestInteractorImpl chat = new MemberRequestInteractorImpl();
        // createComment and loadAllBinders below act on the board bound here; no listener is
        // passed.
        chat.addBinderListener(new Board(created.value.getBoardId()), null);

        Result<Void> sent = new Result<>();
        chat.createComment(null, "/tmp/voice.m4a", 4000, "Audio", null, sent);
        // The second comment is queued before idling, and its feed sequence must be higher than
        // the first one's, so the send order is kept.
        chat.createComment(null, "/tmp/second.m4a", 1000, "Audio", null, new Result<Void>());
        idle();
        assertNull(sent.error);
        Result<Collection<Feed>> feeds = new Result<>();
        chat.loadAllBinders(feeds);
        idle();
        List<Feed> all = new ArrayList<>(feeds.value);
        // One creation feed plus the two comments.
        assertEquals(3, all.size());
        assertEquals("the chat's creation first", 100, all.get(0).getType());
        Feed first = all.get(1);
        assertEquals(102, first.getType());
        assertTrue(first.isActorMyself());
        assertTrue(all.get(2).getFeedSequence() > first.getFeedSequence());
        PostEntity voice = first.getBoardComment();
        assertEquals("/tmp/voice.m4a", voice.getMediaPath());
        assertEquals(4000, voice.getMediaDuration());
        assertEquals("Audio", voice.getText());
    }
}
