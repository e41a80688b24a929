/*
 * Lists the meet's dial-in numbers and starts a phone call into the meet from a tapped row. After
 * the view is created, LiveMeetManager.getMeetTelConf is asked for the numbers of the current meet
 * id, and either callback passes a list to show. show rebuilds the numbers field and the adapter
 * rows in the same order, and onItemClick relies on that shared order to map a row position back
 * to its entry.
 */
package com.belrazo.binder.ui.meet.dialin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Dial-in to the meet by phone: the meet's dial-in numbers (the default one first); a tap dials
 * the number followed by the meet id, and the number is kept as the last one used.
 */
public class DialPadFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "DialPadFragment";

    private final List<MeetFile> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        mRootView = list;
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LiveMeetManager.getInstance().getMeetTelConf(LiveMeetManager.getInstance().getMeetId(), new ResultCallback<List<MeetFile>>() {
            @Override
            public void onCompleted(List<MeetFile> result) {
                // A null or empty reply falls back to the phone numbers LiveMeetManager already
                // holds, the same list the error path uses.
                show(result == null || result.isEmpty() ? LiveMeetManager.getInstance().getPhoneNumbers() : result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "getMeetTelConf: code={}", errorCode);
                show(LiveMeetManager.getInstance().getPhoneNumbers());
            }
        });
    }

    private void show(List<MeetFile> result) {
        // Cleared first so that a repeated call replaces the list instead of appending to it.
        numbers.clear();
        if (result != null) {
            for (MeetFile number : result) {
                if (number.isDefault()) {
                    // Each default is inserted at the front, so several defaults end up in reverse
                    // input order: input A, D1, B, D2 (D marks a default) gives D1 then D2 at the
                    // front, yielding D2, D1, A, B.
                    numbers.add(0, number);
                } else {
                    numbers.add(number);
                }
            }
        }
        // The adapter is null until onCreateView runs; numbers is filled either way, so the click
        // mapping stays consistent once rows exist.
        if (adapter != null) {
            adapter.clear();
            for (MeetFile number : numbers) {
                adapter.add(number.getLabel() + " " + number.getNumber());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MeetFile number = numbers.get(position);
        // Saved before the dialer opens, so the number is recorded even if the call is never
        // placed.
        LiveMeetManager.saveLastCallInInfo(getContext(), number.getLabel(), number.getNumber());
        String meetId = LiveMeetManager.getInstance().getMeetId();
        // The commas are dial pauses before the meet id and its trailing #, and Uri.encode escapes
        // the string so # is not read as a URI fragment. ACTION_DIAL only opens the dialer with
        // the number filled in; it does not place the call.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.getNumber() + ",," + meetId + "#")));
        startActivity(dial);
    }
}
