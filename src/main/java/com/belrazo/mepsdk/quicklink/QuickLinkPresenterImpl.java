/*
 * Posts a quick link's URL as a text message into a binder folder and tells the attached view how
 * it went. createLink shows progress, then takes one of two paths: with a binder id from
 * initialize it sends straight away; otherwise it first fetches the given binder's details and
 * sends once the board interactor reports an online change. Sending passes outgoing content
 * through a filter listener that turns away oversize or disallowed content. The view is optional,
 * and each view call is guarded, so results that arrive after detachView are dropped.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.List;

public class QuickLinkPresenterImpl implements QuickLinkPresenter {

    /**
     * Set by attachView and cleared by detachView; callbacks check it for null because they can
     * finish after the view has detached.
     */
    private QuickLinkView view;
    /**
     * Binder id from initialize. When it is non-empty it selects the direct path in createLink,
     * and it also makes showLinkTarget receive null rather than the board.
     */
    private String binderId;

    /**
     * Each call builds its own chat interactor for the board, installs the content filter, then
     * sends url as a text message titled with title; the interactor is cleaned up on either
     * outcome of the send.
     */
    private void createBinderLink(final Board binder,
                                  BinderFolder folder,
                                  String title,
                                  String desc,
                                  long startTime,
                                  long endTime,
                                  String url,
                                  String label) {

        final ChatInteractor chatInteractor = new ChatFileInteractor();
        chatInteractor.removeMessage(binder);
        chatInteractor.setChatContentFilteredListener(new OnChatContentFilteredListener() {
            @Override
            public void onChatContentFiltered(ChatContent content, ChatContentFilter filter) {

                // Size is checked before type, so content that fails both is reported as
                // unsupported rather than restricted. Rejected content is answered with
                // handle(false) plus a view message, and accepted content with handle(true).
                if (!AppUtils.isContentSizeAccepted(content)) {
                    if (filter != null) {
                        filter.handle(false);
                    }
                    if (view != null) {
                        view.showUnsupportedContent();
                    }
                    return;
                }

                if (!AppUtils.isContentTypeAccepted(content)) {
                    if (filter != null) {
                        filter.handle(false);
                    }
                    if (view != null) {
                        view.showRestrictedContent();
                    }
                    return;
                }

                if (filter != null) {
                    filter.handle(true);
                }
            }
        });
        chatInteractor.sendTextMessage(folder, url, title, false, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile chatFile) {

                if (view != null) {
                    // The board is passed to the view only on the fetch path, where no binder id
                    // was set; on the direct path the view gets null.
                    view.showLinkTarget(TextUtils.isEmpty(binderId) ? binder : null);
                    view.hideProgress();
                }

                if (chatInteractor != null) {
                    chatInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

                Log.e("QuickLink", "createImageFile errorCode = {}, message = {}",
                        errorCode, message);

                if (view != null) {
                    view.hideProgress();
                }

                if (chatInteractor != null) {
                    chatInteractor.cleanup();
                }
            }
        });
    }

    /**
     * Builds a Board carrying only the binder's board id, registers a state listener on a
     * FileInteractor2 for it, and asks that interactor to fetch the binder's details. The send
     * itself starts from onOnlineChanged, not from this method.
     */
    private void prepareBinderAndCreateLink(final UserBinder binder,
                                            final BinderFolder folder,
                                            final String title,
                                            final String desc,
                                            final long startTime,
                                            final long endTime,
                                            final String url,
                                            final String label) {
        final Board board = new Board();
        board.setObjectId(binder.getBoardId());

        BoardInteractor3 boardInteractor = new FileInteractor2(board);
        boardInteractor.registerStateListener(new BoardInteractor3.StateListener() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onResumed() {
            }

            @Override
            public void onFinished2() {
            }

            @Override
            public void onCleared() {
            }

            // Progress, warning and error events all just hide the progress indicator; the other
            // state and member events are ignored.
            @Override
            public void onProgress(int i, String s) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry recipient) {
            }

            @Override
            public void onMemberUpdated(Member recipient, long at) {
            }

            @Override
            public void onItemsLoaded(List<Member> items) {
            }

            @Override
            public void onItemsAdded(List<Member> items) {
            }

            @Override
            public void onItemsRemoved(List<Member> items) {
            }

            @Override
            public void onWarning(int i, String s) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            // The send starts from this event with the board built above, whatever value online
            // carries.
            @Override
            public void onOnlineChanged(boolean online) {
                createBinderLink(board, folder, title, desc, startTime, endTime, url, label);
            }
        });
        boardInteractor.fetchBinderDetails(binder, null);
    }

    /**
     * Stores the id as given; a null or empty id makes createLink fall back to the binder
     * argument.
     */
    @Override
    public void initialize(String id) {
        binderId = id;
    }

    @Override
    public void attachView(QuickLinkView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Holds no resources of its own, since each interactor is created and cleaned up within a
     * single call.
     */
    @Override
    public void cleanup() {
    }

    /**
     * Does nothing for an empty chat id; otherwise it opens the chat by id through MEPClient and
     * ignores both callback outcomes.
     */
    @Override
    public void deleteLink(String chatId) {
        if (!TextUtils.isEmpty(chatId)) {
            MEPClient.openChat(chatId, 0L, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    @Override
    public void createLink(UserBinder binder,
                           BinderFolder folder,
                           String title,
                           String desc,
                           long startTime,
                           long endTime,
                           String url,
                           String label) {

        // Progress is shown before a path is chosen, so every path, including the case with no
        // binder, is responsible for hiding it.
        if (view != null) {
            view.showProgress();
        }

        // A stored binder id takes precedence over the binder argument; with neither, nothing is
        // sent and progress is hidden.
        if (!TextUtils.isEmpty(binderId)) {
            Board board = new Board();
            board.setObjectId(binderId);
            createBinderLink(board, folder, title, desc, startTime, endTime, url, label);
        } else if (binder != null) {
            prepareBinderAndCreateLink(binder, folder, title, desc, startTime, endTime, url, label);
        } else {
            Log.i("QuickLink", "createImageFile: no binder object!");
            if (view != null) {
                view.hideProgress();
            }
        }
    }
}
