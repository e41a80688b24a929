package com.belrazo.binder.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.fcm.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * F15: with the app's push provider (installed at the app's start on a phone with Play services),
 * the notifications of a chat's messages go away once the user reads that chat; those of other
 * chats stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadChatNotificationsTest {
    @Rule
    public MeetScreens app = new MeetScreens();

    /** Bob's message in the chat, and its push as the push service delivers it (tag: binder id, time). */
    private static void bobWrites(FCMService pushes, UserBinder chat, String text) throws Exception {
        MxBinderSdkCoreWrapper.peerSends(chat.getBoardId(), "user-2", text);
        MeetScreens.idle();
        Bundle push = new Bundle();
        push.putString("board_id", chat.getBoardId());
        push.putString("user_id", "user-1");
        push.putString("arg1", "Bob");
        push.putString("body", text);
        push.putString("gcm.notification.title", "Bob");
        push.putString("gcm.notification.body", text);
        push.putString("gcm.notification.tag", chat.getBoardId() + "_" + System.currentTimeMillis());
        pushes.onMessageReceived(new RemoteMessage(push));
    }

    private static List<String> shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> tags = new ArrayList<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            tags.add(n.getTag().split("_")[0]);
        }
        return tags;
    }

    @Test
    public void aChatsNotificationsGoOnceItIsRead() throws Exception {
        // the app has just started: no chat open (earlier tests leave theirs open)
        BinderNotificationManager.getInstance().setOpenedBinderId(null);
        app.signIn("alice@example.com", "alice-pass");
        UserBinder launch = ChatScreen.chat("Launch");
        UserBinder other = ChatScreen.chat("Other");
        ChatScreen.inviteBob(launch);
        ChatScreen.inviteBob(other);
        FCMService pushes = Robolectric.buildService(FCMService.class).create().get();
        bobWrites(pushes, launch, "See you at ten");
        bobWrites(pushes, other, "Lunch?");
        assertEquals(2, shown().size());

        ChatScreen.open(launch);
        MeetScreens.idle();
        List<String> left = shown();
        assertEquals(1, left.size());
        assertEquals(other.getBoardId(), left.get(0));
    }

    /** A host without Google's push starts the SDK's notification service itself (the public call). */
    @Test
    public void aHostWithoutPushStartsTheNotificationService() {
        Context host = RuntimeEnvironment.getApplication();
        BinderAppManager.startRemoteService2(host, "com.example.host.PushIntentService", "https://belrazo.localhost:8443", null, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the service is started", start);
        RemoteNotificationService2 service = Robolectric.buildService(RemoteNotificationService2.class, start)
                .create().startCommand(0, 1).get();
        assertNotNull("it runs in the foreground, as a service started so must", shadowOf(service).getLastForegroundNotification());
        assertNotNull("clients bind to it", service.onBind(start));
    }
}
