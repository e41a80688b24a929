package com.belrazo.binder.ui.meet.participant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetingParticipant;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The participants of the meet as a grid (name, role, audio): refreshed whenever someone joins,
 * changes or leaves. A tap beside the cells goes to the listener (the meet screen toggles its
 * controls).
 */
public class ParticipantFragment extends Fragment {

    /**
     * The screen the participant grid sits in.
     */
    public interface ParticipantListListener {
        void onToggleControls();
    }

    private ParticipantListListener listener;
    private ParticipantGridAdapter adapter;
    private GridView grid;

    public void setListener(ParticipantListListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new GridView(inflater.getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        adapter = new ParticipantGridAdapter(inflater.getContext());
        grid.setAdapter(adapter);
        // A GridView takes no click listener: a touch released where no cell is counts as the tap.
        grid.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null
                    && grid.pointToPosition((int) event.getX(), (int) event.getY()) == AdapterView.INVALID_POSITION) {
                listener.onToggleControls();
            }
            return false;
        });
        return grid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MeetEventBus.register(this);
        refresh();
    }

    @Override
    public void onDestroyView() {
        MeetEventBus.unregister(this);
        super.onDestroyView();
    }

    /**
     * The joined and invited participants, plus the invite cell the adapter keeps, in display
     * order.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.setNotifyOnChange(false);
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            RosterParticipant item = adapter.getItem(i);
            if (item != ParticipantGridAdapter.inviteItem) {
                adapter.remove(item);
            }
        }
        for (MeetingParticipant participant : LiveMeetManager.getInstance().getParticipants()) {
            if (participant instanceof RosterParticipant) {
                adapter.addItem((RosterParticipant) participant);
            }
        }
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves the grid (the screen shows something else in its place).
     */
    public void hideParticipantList() {
        if (grid != null) {
            grid.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(MeetEventBus.EntityEvent event) {
        int code = event.getCode();
        if (code >= 1025 && code <= 1028 || code == 1034) {
            refresh();
        }
    }
}
