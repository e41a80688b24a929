/*
 * Checks, under Robolectric, which picker the "shared by" filter of a search opens, and that a
 * pick returns to it. Robolectric only records the activities an app starts, so each step takes
 * the next started intent from a shadow and builds that activity by hand. The search, filter and
 * picker instances therefore all stay live at once, and the result can be read on the filter built
 * earlier. The first test walks from a home chat row to the chat's members. The second opens the
 * filter alone and looks only at the intent it starts.
 */
package com.belrazo.mepsdk.selectmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.search.global.GlobalSearchFilterFragment;
import com.belrazo.mepsdk.HostApp;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * D3: in a search inside one chat (Search in the chat's row menu on the home screen), the "shared by" filter picks from the chat's members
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
        MainActivity main = HomeSession.home();
        // Finds, in the home window's chats_list, the row whose chat_title reads Carol Client; its
        // context menu holds the Search entry.
        View row = HomeSession.row(main.getWindow().getDecorView(), R.id.chats_list, R.id.chat_title, "Carol Client");
        HomeSession.pickFromContextMenu(row, main.getString(R.string.Search));
        Intent searchIntent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenGlobalSearch.GlobalSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its results list exists
        // before the filter row is looked up.
        OpenGlobalSearch.GlobalSearchActivity search = Robolectric.buildActivity(
                OpenGlobalSearch.GlobalSearchActivity.class, searchIntent).setup().get();
        HomeSession.idle();
        RecyclerView results = search.findViewById(R.id.search_result_recyclerview);
        // A RecyclerView under Robolectric binds no rows until it is measured and laid out, and
        // without this findViewHolderForAdapterPosition(0) gives null. The 480 by 800 box only
        // needs room for the first row.
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_filter).performClick();
        HomeSession.idle();

        // The filter was started for a result, so its intent sits on the search activity's shadow
        // rather than on the application's.
        MXStackActivity filter = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(search).getNextStartedActivityForResult().intent).setup().get();
        HomeSession.idle();
        filter.findViewById(R.id.layout_shared_by).performClick();
        HomeSession.idle();
        Intent pickerIntent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picker runs in MXStackActivity, so which picker opened is told by the fragment class
        // named in the primary_fragment_clazz extra.
        assertEquals(SelectMembersFragment.class.getName(), pickerIntent.getStringExtra("primary_fragment_clazz"));
        ActivityController<MXStackActivity> picker = Robolectric.buildActivity(MXStackActivity.class, pickerIntent);
        // The theme goes on before setup creates the activity, so the support action bar whose
        // title is read next is built from it.
        picker.get().setTheme(R.style.AppTheme);
        picker.setup();
        assertEquals("Shared By", picker.get().getSupportActionBar().getTitle().toString());
        RecyclerView members = (RecyclerView) picker.get().findViewById(R.id.recyclerView);
        // Members load after setup. The wait ends once both alice and carol are in the adapter,
        // and the larger box then holds both rows for findViewByPosition(1).
        HostApp.until(() -> members.getAdapter().getItemCount() == 2);
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        // sorted by name: Alice Admin, Carol Client
        members.getLayoutManager().findViewByPosition(1).performClick();
        // action_view_add confirms the pick; the picker should then finish and hand Carol back.
        picker.get().findViewById(R.id.action_view_add).performClick();
        HomeSession.idle();

        assertTrue(picker.get().isFinishing());
        // The name in tv_shared_by shows the result reached the same filter instance built above.
        assertEquals("Carol Client", ((TextView) filter.findViewById(R.id.tv_shared_by)).getText().toString());
    }

    @Test
    public void theSharedByFilterOfASearchOfAllChatsPicksFromTheContacts() {
        host.link("alice@example.com", "alice-pass");
        // With an empty Bundle the filter is given no chat.
        ActivityController<MXStackActivity> filter = MeetScreens.openStack(GlobalSearchFilterFragment.class, new Bundle());
        filter.get().findViewById(R.id.layout_shared_by).performClick();
        HostApp.idle();

        Intent picker = HostApp.nextStarted();
        // Here the picker is a component of its own, not a fragment named in an extra.
        assertEquals(InviteActivity.class.getName(), picker.getComponent().getClassName());
        // the picker hands the picks back to the filter as an event (type 21)
        assertEquals(21, picker.getIntExtra("invite_type", 0));
    }
}
