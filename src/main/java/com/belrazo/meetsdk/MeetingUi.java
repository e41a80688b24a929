package com.belrazo.meetsdk;

import android.view.View;

/**
 * The co-browse feature of a meet session: a shared web page with a presenter (its title is the
 * presenting participant's id) and a brand colour.
 */
public interface MeetingUi {

    class MeetingConfig {
        public final String name;
        public final int brandColor;
        public final String url;

        private MeetingConfig(String name, int brandColor, String url) {
            this.name = name;
            this.brandColor = brandColor;
            this.url = url;
        }

        public static MeetingConfig create(String name, int brandColor, String url) {
            return new MeetingConfig(name, brandColor, url);
        }
    }

    interface UiCallback {
        void onError(MeetError error);
    }

    interface UiListener {
        void onUrlChanged(String url);
    }

    View getView();

    String getTitle();

    void setTitle(String participantId, MeetCallback<Void> callback);

    void setBrandColor(int color, MeetCallback<Void> callback);

    void setListener(UiListener listener);

    void quit(MeetCallback<Void> callback);
}
