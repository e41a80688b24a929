package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The chat screen's test steps: the app's manager started over the web stand-in, a user signed in,
 * conversations with messages, the conversation opened as the chats list opens it (OpenChat), and
 * a look at what its timeline shows.
 */
public final class ChatScreen {
    private ChatScreen() {
    }

    /** The app's manager as the SDK starts it, and the user signed in. */
    public static void start(HomeSession session, String email, String password) {
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(RuntimeEnvironment.getApplication());
        manager.setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(com.belrazo.mepsdk.R.string.moxo_base_domain)));
        manager.initialize();
        session.signIn(email, password);
        // the phone's browser opens web links
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
    }

    /** The user allows the permission prompt the app shows (for this permission), as on the phone. */
    public static void allow(Activity activity, String permission) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("a prompt for " + permission, request);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = Device.allow(request.intent, activity, request.requestCode);
        assertTrue(Arrays.toString(names), Arrays.asList(names).contains(permission));
        HomeSession.idle();
    }

    /** A new conversation of the signed-in user with these messages in it. */
    public static UserBinder chat(String name, String... texts) {
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder(name, HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        UserBinder binder = (UserBinder) created.get(0);
        send(binder, texts);
        return binder;
    }

    /** Bob (user-2) invited to the conversation. */
    public static void inviteBob(UserBinder binder) {
        InviteesVO bob = new InviteesVO();
        bob.setUserIds(Collections.singletonList("user-2"));
        new BinderInteractorImpl().inviteMembers(binder, bob, 200, null, false, false, null);
        HomeSession.idle();
    }

    /** Messages sent to the conversation by the signed-in user. */
    public static void send(UserBinder binder, String... texts) {
        MemberRequestInteractorImpl messages = new MemberRequestInteractorImpl();
        messages.addBinderListener(new Board(binder.getBoardId()), null);
        for (String text : texts) {
            messages.addMembers(text, null, null, null);
        }
        HomeSession.idle();
        messages.cleanup();
    }

    /**
     * A file of that name (holding the text) shared in the conversation by the signed-in user, picked in the phone's
     * files app: the app gets the content Uri of its documents (as Device.pickFile gives).
     */
    public static void share(UserBinder binder, String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        Robolectric.setupContentProvider(Device.Documents.class, "com.example.files.documents");
        ChatFileInteractor files = new ChatFileInteractor();
        files.removeMessage(new Board(binder.getBoardId()));
        files.sendAttachment(null, new Uri.Builder().scheme("content").authority("com.example.files.documents")
                .path(file.getPath()).build(), name, false, null, null);
        HomeSession.idle();
        files.cleanup();
    }

    /** Opens the conversation as the chats list does; the screen's binder fragment. */
    public static BinderFragment open(UserBinder binder) {
        new OpenChat(RuntimeEnvironment.getApplication(), null).openChat(binder);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OpenChat.ChatActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class, intent).setup().get();
        HomeSession.idle();
        // the chat asks for the storage as it opens (the first time): the user allows it
        ShadowActivity.IntentForResult prompt = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
            allow(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        BinderFragment screen = (BinderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertNotNull(screen);
        return screen;
    }

    /** The chat tab of the chat screen shown (the phone's top screen). */
    public static ChatFragment chatTab(Activity chat) {
        return chatTab((BinderFragment) ((android.support.v4.app.FragmentActivity) chat).getSupportFragmentManager()
                .findFragmentById(R.id.layout_stack));
    }

    /** The chat tab of the screen. */
    public static ChatFragment chatTab(BinderFragment screen) {
        return (ChatFragment) screen.getChildFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
    }

    /** The timeline list, laid out on a phone-sized screen. */
    public static ListView timeline(ChatFragment chat) {
        View root = chat.getActivity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return chat.getView().findViewById(R.id.lv_chat_content_list);
    }

    /** The texts of the timeline's message rows, oldest first (not the chat's beginning row). */
    public static List<String> rows(ChatFragment chat) {
        ChatFeedAdapter adapter = (ChatFeedAdapter) ((android.widget.HeaderViewListAdapter) timeline(chat).getAdapter())
                .getWrappedAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, timeline(chat));
            texts.add(adapter.getItem(i).getType() == 14 ? null
                    : ((ChatListHelper.ViewHolder) row.getTag()).contentText.getText().toString());
        }
        texts.removeAll(Collections.singleton(null));
        return texts;
    }

    /** Long-presses the row showing this text: the labels of its message menu. */
    public static List<String> menu(ChatFragment chat, String text) {
        ListView list = timeline(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTag() instanceof ChatListHelper.ViewHolder && text.equals(
                    ((ChatListHelper.ViewHolder) child.getTag()).contentText.getText().toString())) {
                child.performLongClick();
                HomeSession.idle();
                break;
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text, dialog);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            labels.add(String.valueOf(((MenuItem) dialog.getListView().getAdapter().getItem(i)).getTitle()));
        }
        return labels;
    }

    /**
     * Long-presses the row showing this text and picks the menu entry with this label (the last of two alike: a
     * message's own Bookmark follows its thread's).
     */
    public static void pick(ChatFragment chat, String text, String label) {
        List<String> labels = menu(chat, text);
        assertTrue(labels + " has " + label, labels.contains(label));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = labels.lastIndexOf(label);
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        HomeSession.idle();
    }

    /** Types the text into the message input. */
    public static void type(ChatFragment chat, String text) {
        EditText input = chat.getView().findViewById(R.id.et_input);
        assertTrue("the input is shown", input.isShown());
        input.setText(text);
        input.setSelection(text.length());
        HomeSession.idle();
    }

    /** What the message input holds. */
    public static String input(ChatFragment chat) {
        return ((EditText) chat.getView().findViewById(R.id.et_input)).getText().toString();
    }

    /** Taps the view with this id in the chat. */
    public static void tap(ChatFragment chat, int id) {
        chat.getView().findViewById(id).performClick();
        HomeSession.idle();
    }

    /** Presses the positive button of the chat's dialog with this tag. */
    public static void confirm(ChatFragment chat, String tag) {
        HomeSession.idle();
        DialogFragment dialog = (DialogFragment) chat.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeSession.idle();
    }

    /** The fragment class the last started stack screen shows. */
    public static String startedScreen() {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getStringExtra("primary_fragment_clazz");
    }

    /** Opens the chat picker the app started and taps the chat of this name; the picker's activity. */
    @SuppressWarnings("unchecked")
    public static Activity pickChat(String name) throws ClassNotFoundException {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        Activity picker = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
        HomeSession.idle();
        View root = picker.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        ListView list = picker.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.title);
            titles.add(title == null ? null : title.getText().toString());
            if (title != null && name.equals(title.getText().toString())) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                HomeSession.idle();
                return picker;
            }
        }
        throw new AssertionError("no chat " + name + " in the picker: " + titles);
    }

    /** The row showing this text. */
    public static DecoratedFeed row(ChatFragment chat, String text) {
        ChatFeedAdapter adapter = (ChatFeedAdapter) ((android.widget.HeaderViewListAdapter) timeline(chat).getAdapter())
                .getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, timeline(chat));
            if (text.equals(((ChatListHelper.ViewHolder) row.getTag()).contentText.getText().toString())) {
                return adapter.getItem(i);
            }
        }
        return null;
    }
}
