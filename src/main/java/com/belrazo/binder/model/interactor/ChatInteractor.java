/*
 * Declares chat message operations on a BinderFolder: text, audio, attachment, paged and timed
 * messages, plus message preparation, removal and cleanup. The sending methods report the created
 * BinderFile through a ResultCallback, and the ones typed to return a Response also return the
 * protocol response directly. Content filtering is observed through the listener given to
 * setChatContentFilteredListener.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Map;

public interface ChatInteractor {
    void cleanup();

    void generateUploadFileFeed(ChatOption option);

    void removeMessage(Board board);

    void sendPagedMessage(BinderFolder parentFolder, String mesType, String messageId, int page, int pageCount, String msgPackId,
                          boolean includeAction, ChatContent chatContent, ResultCallback<BinderFile> callback);

    void sendAudioMessage(BinderFolder parentFolder, int duration, int size, String audioPath,
                          boolean includeAction, final ResultCallback<BinderFile> callback);

    Response sendTextMessage(BinderFolder parentFolder, String msgPackId, String message, boolean includeAction,
                             final ResultCallback<BinderFile> callback);

    Response sendAttachment(BinderFolder parentFolder, Uri fileUri, String mimeType,
                            boolean includeAction, ChatContent chatContent, ResultCallback<BinderFile> callback);

    void sendMessage(BinderFolder parentFolder,
                     String mesType,
                     String messageId, long start, long expired, String msgPackId, String msg, long attachSize,
                     boolean includeAction, final ChatContent chatContent, final ResultCallback<BinderFile> callback);

    /**
     * Takes the same arguments as sendMessage, except that a map of string extras replaces the
     * single text and the attachment size, and returns a Response.
     */
    Response sendMessageWithExtras(BinderFolder parentFolder,
                                   String mesType,
                                   String messageId, long start, long expired, String msgPackId, Map<String, String> extras,
                                   boolean includeAction, final ChatContent chatContent, final ResultCallback<BinderFile> callback);

    Response prepareMessage(BinderFolder parentFolder,
                            String mesType,
                            String messageId, boolean includeAction, ChatContent chatContent, final ResultCallback<BinderFile> callback);

    /**
     * Takes the timing and text arguments of sendMessage but no attachment size, and returns a
     * Response.
     */
    Response prepareTimedMessage(BinderFolder parentFolder,
                                 String mesType,
                                 String messageId, long start, long expired, String msgPackId, String msg, boolean includeAction, ChatContent chatContent,
                                 final ResultCallback<BinderFile> callback);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    /**
     * Plain mutable key and value pair with public fields and no checks, passed as the option to
     * generateUploadFileFeed.
     */
    class ChatOption {
        public String key;
        public String value;
    }
}
