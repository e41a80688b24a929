package com.belrazo.sdk.chat.controller;

import android.view.View;

import java.util.List;

/**
 * How the host app wants one chat to look and behave. A new config is the default chat: every
 * feature on, the default input layout, colours left to the theme (0) and no message time limits
 * (-1). A host that changes it hands it to ChatControllerImpl.setChatConfig.
 */
public class ChatConfig {
    /**
     * The input bar: the default one keeps the record button at the right, the classic one at the
     * left with a hold-to-talk button.
     */
    public enum InputLayout {
        STYLE_DEFAULT,
        STYLE_CLASSIC
    }

    /**
     * An extra item of the add-file panel: a label (resource or text), an icon (resource or url)
     * and what a tap does.
     */
    public static class AddFileEntry {
        private int labelStringRes;
        private String labelString;
        private int iconDrawableRes;
        private String iconImageUrl;
        private View.OnClickListener onClickListener;

        public int getLabelStringRes() {
            return labelStringRes;
        }

        public String getLabelString() {
            return labelString;
        }

        public int getIconDrawableRes() {
            return iconDrawableRes;
        }

        public String getIconImageUrl() {
            return iconImageUrl;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }

    private boolean tabsEnabled = true;
    private boolean addFileEnabled = true;
    private boolean emojiEnabled = true;
    private boolean voiceMessageEnabled = true;
    private boolean todoEnabled = true;
    private boolean locationEnabled = true;
    private boolean messageFeedMenuEnabled = true;
    private boolean copyMessageEnabled = true;
    private boolean forwardMessageEnabled = true;
    private boolean chatCreationFeedEnabled = true;
    private InputLayout inputLayout = InputLayout.STYLE_DEFAULT;
    private int chatBackgroundColor = 0;
    private int incomingChatMessageBackgroundColor = 0;
    private int incomingChatMessageTextColor = 0;
    private long modifyExpireTime = -1;
    private long deleteExpireTime = -1;
    private long fileDeleteExpireTime = -1;
    private List<AddFileEntry> extraAddFileEntries;
    private List<AddFileEntry> quickLinkEntries;

    public boolean isTabsEnabled() {
        return tabsEnabled;
    }

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public boolean isEmojiEnabled() {
        return emojiEnabled;
    }

    public boolean isVoiceMessageEnabled() {
        return voiceMessageEnabled;
    }

    public boolean isTodoEnabled() {
        return todoEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isMessageFeedMenuEnabled() {
        return messageFeedMenuEnabled;
    }

    public boolean isCopyMessageEnabled() {
        return copyMessageEnabled;
    }

    public boolean isForwardMessageEnabled() {
        return forwardMessageEnabled;
    }

    public boolean isChatCreationFeedEnabled() {
        return chatCreationFeedEnabled;
    }

    public InputLayout getInputLayout() {
        return inputLayout;
    }

    public int getChatBackgroundColor() {
        return chatBackgroundColor;
    }

    public int getIncomingChatMessageBackgroundColor() {
        return incomingChatMessageBackgroundColor;
    }

    public int getIncomingChatMessageTextColor() {
        return incomingChatMessageTextColor;
    }

    /**
     * Seconds after which a message can no longer be edited; -1 for no limit.
     */
    public long getModifyExpireTime() {
        return modifyExpireTime;
    }

    /**
     * Seconds after which a message can no longer be deleted; -1 for no limit.
     */
    public long getDeleteExpireTime() {
        return deleteExpireTime;
    }

    /**
     * Seconds after which a file can no longer be deleted; -1 for no limit.
     */
    public long getFileDeleteExpireTime() {
        return fileDeleteExpireTime;
    }

    public List<AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }

    public List<AddFileEntry> getQuickLinkEntries() {
        return quickLinkEntries;
    }
}
