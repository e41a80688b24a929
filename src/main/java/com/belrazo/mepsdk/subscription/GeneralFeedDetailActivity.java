/*
 * Shows one GeneralFeedData from the intent: its name as the title, its subtitle, each item as a
 * "name: value" line, and an Open button for its link. Without a feed extra the screen closes at
 * once.
 */
package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

/**
 * One general feed of a channel: its title, subtitle, its items (name: value) and its link.
 */
public class GeneralFeedDetailActivity extends BaseActivity {
    private static final String EXTRA_FEED = "general_feed";

    public static Intent newIntent(Context context, GeneralFeedData feed) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        intent.putExtra(EXTRA_FEED, feed);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_feed_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final GeneralFeedData feed = getIntent().getParcelableExtra(EXTRA_FEED);
        if (feed == null) {
            // The return is needed because everything below reads the feed.
            finish();
            return;
        }
        setTitle(feed.getName());
        ((TextView) findViewById(R.id.feed_detail_subtitle)).setText(feed.getSubtitle());
        StringBuilder items = new StringBuilder();
        if (feed.getItems() != null) {
            for (GeneralFeedData.Pair pair : feed.getItems()) {
                // Each pair ends with a newline and the trim below drops the last one, so items
                // a=1 and b=2 give "a: 1\nb: 2".
                items.append(pair.getName()).append(": ").append(pair.getValue()).append('\n');
            }
        }
        ((TextView) findViewById(R.id.feed_detail_items)).setText(items.toString().trim());
        View open = findViewById(R.id.feed_detail_open);
        // The button is hidden when there is no link, so the click listener only runs when a link
        // exists.
        open.setVisibility(TextUtils.isEmpty(feed.getLink()) ? View.GONE : View.VISIBLE);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.openUrl(GeneralFeedDetailActivity.this, feed.getLink());
            }
        });
    }
}
