/*
 * Builds the list of scheduler-supported zones once in onCreate, sorts it by UTC offset at the
 * meet's start, shows the zone names in a plain ListView, and returns the tapped zone.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Picks the time zone of a meet among the ones the scheduler supports, ordered by their offset
 * at the meet's start ("startTime"); the result carries the picked TimeZoneInfo as "data".
 */
public class TimeZoneActivity extends BaseActivity {

    private final List<TimeZoneInfo> zones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a start time, the offsets are taken at the current moment.
        final long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        List<String> ids = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            String supported = TimeZoneUtil.getSupportedTimeZoneId(id);
            // Many platform ids map to the same supported id or to none, so empty ids are dropped
            // and each supported id is kept once.
            if (!TextUtils.isEmpty(supported) && !ids.contains(supported)) {
                ids.add(supported);
                zones.add(TimeZoneUtil.createTimeZoneInfo(supported));
            }
        }
        // Taking offsets at startTime lets daylight saving at that instant count; zones with equal
        // offsets keep their discovery order because the sort is stable.
        Collections.sort(zones, (a, b) -> Integer.compare(a.getTimeZone().getOffset(startTime), b.getTimeZone().getOffset(startTime)));
        List<String> names = new ArrayList<>();
        for (TimeZoneInfo zone : zones) {
            names.add(zone.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // names and zones share the same order, so position picks the tapped zone. Its
            // timeZone field is transient and does not survive serialization of the extra.
            data.putExtra("data", zones.get(position));
            setResult(Activity.RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
