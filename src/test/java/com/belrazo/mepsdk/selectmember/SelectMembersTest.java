package com.belrazo.mepsdk.selectmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.search.global.GlobalSearchFilterFragment;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.HostApp;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * D3: in a search inside one chat, the "shared by" filter picks from the chat's members
 * (SelectMembersFragment); the picked member comes back to the filter. A search of all chats
 * picks from the contacts (the invite picker).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectMembersTest {
    @Rule
    public HostApp host = new HostApp();

    @Test
    public void theSharedByFilterOfAChatSearchPicksOneOfItsMembers() throws InterruptedException {
        host.link("alice@example.com", "alice-pass");
        BinderObjectVO chat = new BinderObjectVO();
        chat.setItemId("");
        chat.setObjectId("board-3");
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(chat));
        args.putBoolean("binder_search", true);
        ActivityController<MXStackActivity> filter = MeetScreens.openStack(GlobalSearchFilterFragment.class, args);
        filter.get().findViewById(R.id.layout_shared_by).performClick();
        HostApp.idle();

        Intent pickerIntent = HostApp.nextStarted();
        assertEquals(SelectMembersFragment.class.getName(), pickerIntent.getStringExtra("primary_fragment_clazz"));
        ActivityController<MXStackActivity> picker = Robolectric.buildActivity(MXStackActivity.class, pickerIntent);
        picker.get().setTheme(R.style.AppTheme);
        picker.setup();
        RecyclerView members = (RecyclerView) picker.get().findViewById(R.id.recyclerView);
        HostApp.until(() -> members.getAdapter().getItemCount() == 2);
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        assertEquals(2, members.getAdapter().getItemCount());
        // sorted by name: Alice Admin, Carol Client
        members.getLayoutManager().findViewByPosition(1).performClick();
        picker.get().findViewById(R.id.action_view_add).performClick();
        HostApp.idle();

        assertTrue(picker.get().isFinishing());
        assertEquals("Carol Client", ((TextView) filter.get().findViewById(R.id.tv_shared_by)).getText().toString());
    }

    @Test
    public void theSharedByFilterOfASearchOfAllChatsPicksFromTheContacts() {
        host.link("alice@example.com", "alice-pass");
        ActivityController<MXStackActivity> filter = MeetScreens.openStack(GlobalSearchFilterFragment.class, new Bundle());
        filter.get().findViewById(R.id.layout_shared_by).performClick();
        HostApp.idle();

        Intent picker = HostApp.nextStarted();
        assertEquals(InviteActivity.class.getName(), picker.getComponent().getClassName());
        // the picker hands the picks back to the filter as an event (type 21)
        assertEquals(21, picker.getIntExtra("invite_type", 0));
    }
}
