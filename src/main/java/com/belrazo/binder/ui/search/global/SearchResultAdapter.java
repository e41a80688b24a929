/*
 * Shows global search results in a RecyclerView as one filter header row followed by one row per
 * search item, choosing a layout and a bind routine from each item's type string. Rows share one
 * keyword highlighter, which marks the current search text in titles and message text. The width
 * of the first laid-out file title is stored and used to cut long file names while keeping their
 * extension visible. The header binding tracks how many results have been shown and asks the
 * result listener for more while that count stays below 21. Tapping a row either checks a
 * meeting's membership or fetches the item's binder, then hands the item to listeners held by the
 * global search controller.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.belrazo.binder.ui.util.FileTypeUtils;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SearchResultAdapter";
    /**
     * Holds the result rows only; adapter position p maps to items.get(p - 1) because position 0
     * is the header.
     */
    private List<GlobalSearchInteractor.SearchItem> items = new ArrayList<>();
    private Context context;
    private String searchText;
    private KeywordHighlighter highlighter;
    private View.OnClickListener filterClickListener;
    /**
     * Receives onLoadMore from the header binding while fewer than 21 results are present.
     */
    private GlobalSearchResultLayout.ResultActionListener resultLimitListener;
    private boolean filterActive;
    /**
     * Shown in the header's count badge while the filter is active.
     */
    private int filterCount;
    /**
     * Result count the header last acted on; it is reset to 0 by setResults so the next header
     * bind starts fresh.
     */
    private int resultCount = 0;
    /**
     * Pixel width of a file title view, taken from the first global layout that reports a nonzero
     * width; 0 means file names are not cut yet.
     */
    private int viewWidth;
    /**
     * Looked up once from the listener registry; every click path checks it and its listeners for
     * null before use.
     */
    private GlobalSearchControllerImpl controller;

    public SearchResultAdapter(Context context) {
        this.context = context;
        // The lookup result is cast straight to the controller type, so the registry entry under
        // this key must be of that class or null.
        controller = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
        highlighter = new KeywordHighlighter();
        // Dark-mode colors are used only on Android 10 (API 29) and later; older devices always
        // get the light highlight with black text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(this.context)) {
            highlighter.setHighlightColor(context.getResources().getColor(R.color.highlight_dark));
            highlighter.setHighlightTextColor(Color.WHITE);
        } else {
            highlighter.setHighlightColor(context.getResources().getColor(R.color.highlight_light));
            highlighter.setHighlightTextColor(Color.BLACK);
        }
    }

    private void showContentRemovedDialog() {
        new TintedAlertDialogBuilder(context)
                .setTitle(BinderAppManager.getLocalizedString(R.string.No_longer_exists))
                .setMessage(BinderAppManager.getLocalizedString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Fills a file-layout row for "file" and "signature" items, using only the views the inflated
     * layout has. Any other type leaves the row unchanged.
     */
    private void bindFileItem(final ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        if ("file".equals(item.getType())) {
            final BinderFile file = (BinderFile) item.getEntity();

            if (holder.binderNameView != null) {
                holder.binderNameView.setText(ConversationUtils.getConversationTitle(item.getInnerBoard()));
            }

            if (holder.titleView != null) {
                // A new one-shot listener is added on each bind; it removes itself on the first
                // layout. Only the first nonzero width is kept, and a full refresh then rebinds
                // rows so names shown before the width was known get cut. If the width is still 0,
                // a later bind tries again.
                holder.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        holder.titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (viewWidth == 0) {
                            viewWidth = holder.titleView.getWidth();
                            notifyDataSetChanged();
                        }
                    }
                });
                // Runs before the width is known as well; in that case the full name is
                // highlighted uncut.
                bindTruncatedName(holder.titleView, file);
            }

            if (holder.timeView != null) {
                holder.timeView.setText(ContactNameUtils.getNameOrDefault(file.getCreator())
                        + " • "
                        + RelativeDateFormatter.formatTimeOrDate(file.getCreatedTime()));
            }

            if (holder.fileIconView != null) {
                RequestOptions options = new RequestOptions();
                // A page with no thumbnail URL and page type 0 uses a locally generated page image
                // as source, placeholder and error image. Every other case, including a file with
                // no first page, loads the thumbnail URL (or an empty string) and falls back to
                // the file-type icon.
                if (file.getFirstPage() != null && StringUtils.isEmpty(file.getFirstPage().getThumbnailUrl()) &&
                        file.getFirstPage().getPageType() == 0) {
                    // load page thumb
                    options.placeholder(FileUtils.getPageThumbnail(file.getFirstPage()))
                            .error(FileUtils.getPageThumbnail(file.getFirstPage()))
                            .transform(new RoundedCornersTransform(BinderAppManager
                                    .getDimensionPixelSize(R.dimen.dimen_6)));
                    Glide.with(context)
                            .load(FileUtils.getPageThumbnail(file.getFirstPage()))
                            .apply(options)
                            .apply(RequestOptions.skipMemoryCacheOf(false))
                            .into(holder.fileIconView);
                } else {
                    // load file thumb
                    options.placeholder(EntityNames.getFileTypeIcon(FileTypeUtils
                            .getExtension(file.getName())))
                            .error(EntityNames.getFileTypeIcon(FileTypeUtils.getExtension(file.getName())))
                            .transform(new RoundedCornersTransform(BinderAppManager
                                    .getDimensionPixelSize(R.dimen.dimen_6)));
                    Glide.with(context)
                            .load(file.getFirstPage() != null ? file.getFirstPage().getThumbnailUrl() : "")
                            .apply(options)
                            .apply(RequestOptions.skipMemoryCacheOf(false))
                            .into(holder.fileIconView);
                }
            }
        } else if ("signature".equals(item.getType())) {
            // Signature rows differ from file rows in two ways: their titles are highlighted
            // uncut, and they show the updated time rather than the created time.
            final SignatureFile file = (SignatureFile) item.getEntity();

            if (holder.binderNameView != null) {
                holder.binderNameView.setText(ConversationUtils.getConversationTitle(item.getInnerBoard()));
            }

            if (holder.titleView != null) {
                // The shared highlighter has to get setContent before applyTo, because it keeps
                // only the last content it was given.
                KeywordHighlighter hl = highlighter;
                hl.setContent(file.getName(), searchText);
                hl.applyTo(holder.titleView);
            }

            if (holder.timeView != null) {
                holder.timeView.setText(ContactNameUtils.getNameOrDefault(file.getCreator())
                        + " • "
                        + RelativeDateFormatter.formatTimeOrDate(file.getUpdatedTime()));
            }

            if (holder.fileIconView != null) {
                RequestOptions options = new RequestOptions();
                if (file.getFirstPage() != null && StringUtils.isEmpty(file.getFirstPage().getThumbnailUrl()) &&
                        file.getFirstPage().getPageType() == 0) {
                    // load page thumb
                    options.transform(new RoundedCornersTransform(BinderAppManager
                            .getDimensionPixelSize(R.dimen.dimen_6)))
                            .placeholder(FileUtils.getPageThumbnail(file.getFirstPage()))
                            .error(FileUtils.getPageThumbnail(file.getFirstPage()));
                    Glide.with(context)
                            .load(FileUtils.getPageThumbnail(file.getFirstPage()))
                            .apply(options)
                            .apply(RequestOptions.skipMemoryCacheOf(false))
                            .into(holder.fileIconView);
                } else {
                    // load file thumb
                    options.transform(new RoundedCornersTransform(BinderAppManager
                            .getDimensionPixelSize(R.dimen.dimen_6)))
                            .placeholder(EntityNames.getFileTypeIcon(FileTypeUtils.getExtension(file.getName())))
                            .error(EntityNames.getFileTypeIcon(FileTypeUtils.getExtension(file.getName())));
                    Glide.with(context)
                            .load(file.getFirstPage() != null ? file.getFirstPage().getThumbnailUrl() : "")
                            .apply(options)
                            .apply(RequestOptions.skipMemoryCacheOf(false))
                            .into(holder.fileIconView);
                }
            }
        }
    }

    /**
     * Shows a meeting row: a time range from the chat's last activity to its sort time, plus month
     * and day badges taken from the start value.
     */
    private void bindSessionItem(ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        UserBinder session = (UserBinder) item.getEntity();
        long startDate = ConversationUtils.getChatLastActivity(session);
        long endDate = ConversationUtils.getChatSortTime(session);

        // Both ends of the range are formatted with the same DateUtils flag set and are joined by
        // the localized x_dash_x pattern.
        String startDateString = DateUtils.formatDateTime(context, startDate, 65);
        String endDateString = DateUtils.formatDateTime(context, endDate, 65);

        if (holder.timeView != null) {
            holder.timeView.setText(BinderAppManager.getFormattedString(
                    R.string.x_dash_x,
                    startDateString,
                    endDateString));
        }

        // The Calendar uses the device's default time zone and locale, so the month abbreviation
        // (%tb) and the two-digit day (%td) follow them.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        if (holder.monthView != null) {
            holder.monthView.setText(String.format("%tb", cal));
        }

        if (holder.dayView != null) {
            holder.dayView.setText(String.format("%td", cal));
        }

        if (holder.titleView != null) {
            KeywordHighlighter hl = highlighter;
            hl.setContent(session.getName(), searchText);
            hl.applyTo(holder.titleView);
        }
    }

    /**
     * Binds a message-type row with binder title, actor avatar and name, update time, and the post
     * text with highlighted matches.
     */
    private void bindCommentItem(final ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        final PostEntity entity = (PostEntity) item.getEntity();

        if (holder.binderNameView != null) {
            holder.binderNameView.setText(ConversationUtils.getConversationTitle(item.getInnerBoard()));
        }

        if (holder.avatarView != null) {
            AvatarBinder.bindAvatar(holder.avatarView, entity.getActor(), false);
        }

        if (holder.timeView != null) {
            holder.timeView.setText(
                    RelativeDateFormatter.formatTimeOrDate(entity.getUpdatedTime()));
        }

        if (holder.userNameView != null) {
            holder.userNameView.setText(ContactNameUtils.getNameOrDefault(entity.getActor()));
        }

        if (holder.contentView != null) {
            KeywordHighlighter hl = highlighter;
            hl.setContent(entity.getText(), searchText);
            hl.applyTo(holder.contentView);
        }
    }

    /**
     * Styles the header to show whether a filter is active, then decides whether to show the
     * result count or request more results.
     */
    private void bindFilterHeader(FilterViewHolder holder) {
        if (filterActive) {
            holder.filterView.setTextColor(ThemeManager.getInstance().getTextColor());
            holder.filterCountView.setTextColor(ThemeManager.getInstance().getTextColor());
            holder.filterCountView.setVisibility(View.VISIBLE);
            holder.filterCountView.setText(filterCount + "");
            // Index 2 is the end (right) compound drawable; it gets a 12dp bound and the theme
            // tint only when the layout supplies one.
            Drawable[] drawables = holder.filterView.getCompoundDrawables();
            Drawable background = BinderAppManager.getDrawable2(R.drawable.search_filter_active_bg);
            background.setColorFilter(ThemeManager.getInstance().getColorFilter());
            holder.filterLayout.setBackground(background);
            if (drawables != null && drawables[2] != null) {
                Drawable endDrawable = drawables[2];
                int size = BinderAppManager.getDimensionPixelSize(R.dimen.dimen_12);
                endDrawable.setBounds(0, 0, size, size);
                endDrawable.setColorFilter(ThemeManager.getInstance().getColorFilter());
                holder.filterView.setCompoundDrawables(null, null, endDrawable, null);
            }
        } else {
            holder.filterView.setTextColor(BinderAppManager.getColor2(R.color.mxCommon3_60));
            // The inactive state swaps in the plain filter icon with its color filter cleared, so
            // no tint from the active state carries over.
            Drawable background = BinderAppManager.getDrawable2(R.drawable.ic_filter);
            background.setColorFilter(null);
            int size = BinderAppManager.getDimensionPixelSize(R.dimen.dimen_12);
            background.setBounds(0, 0, size, size);
            holder.filterView.setCompoundDrawables(null, null, background, null);
            holder.filterCountView.setVisibility(View.GONE);
            holder.filterLayout.setBackground(null);
        }

        holder.filterView.setOnClickListener(filterClickListener);

        // The count text appears once a bind sees the same size as the previous bind, that is,
        // once a load-more round added nothing. Example: setResults with 5 items, then resultCount
        // becomes 5 and onLoadMore is called; if nothing is appended, the rebind shows "5
        // Results". If the list is empty after setResults, 0 equals 0 and "0 Results" shows
        // without a load request.
        if (resultCount == items.size()) {
            if (holder.resultCountView != null) {
                if (resultCount == 1) {
                    holder.resultCountView.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_Result), resultCount + ""));
                } else {
                    // The singular string is used for exactly one result. Counts above 20 are
                    // shown as "20+".
                    holder.resultCountView.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_Results), resultCount > 20 ? "20+" : (resultCount + "")));
                }
                // This return is reached only when the count view exists; with no count view,
                // equal counts fall through to the load-more check.
                return;
            }
        } else {
            resultCount = items.size();
        }

        // Below 21 results another page is requested. With 21 or more, the count is shown
        // directly, so 25 items show "20+ Results".
        if (resultCount < 21) {
            if (resultLimitListener != null) {
                resultLimitListener.onLoadMore();
            }
        } else {
            if (holder.resultCountView != null) {
                if (resultCount == 1) {
                    holder.resultCountView.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_Result), resultCount + ""));
                } else {
                    holder.resultCountView.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_Results), resultCount > 20 ? "20+" : (resultCount + "")));
                }
            }
        }
    }

    private void bindTodoItem(ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        TodoItem2 todoItem = (TodoItem2) item.getEntity();

        if (holder.binderNameView != null) {
            holder.binderNameView.setText(ConversationUtils.getConversationTitle(item.getInnerBoard()));
        }

        if (holder.titleView != null) {
            KeywordHighlighter hl = highlighter;
            hl.setContent(todoItem.getName(), searchText);
            hl.applyTo(holder.titleView);
        }

        if (holder.timeView != null) {
            holder.timeView.setText(ContactNameUtils.getNameOrDefault(todoItem.getCreator())
                    + " • "
                    + RelativeDateFormatter.formatTimeOrDate(todoItem.getCreatedTime()));
        }
    }

    /**
     * Transaction rows put creator and created time in the content view, not the time view, under
     * a highlighted title.
     */
    private void bindTransactionItem(ResultViewHolder holder, GlobalSearchInteractor.SearchItem item) {
        WorkflowTask workflowTask = (WorkflowTask) item.getEntity();

        if (holder.binderNameView != null) {
            holder.binderNameView.setText(ConversationUtils.getConversationTitle(item.getInnerBoard()));
        }

        if (holder.titleView != null) {
            KeywordHighlighter hl = highlighter;
            hl.setContent(workflowTask.getTitle(), searchText);
            hl.applyTo(holder.titleView);
        }

        if (holder.contentView != null) {
            holder.contentView.setText(ContactNameUtils.getNameOrDefault(workflowTask.getCreator())
                    + " • "
                    + RelativeDateFormatter.formatTimeOrDate(workflowTask.getCreatedTime()));
        }
    }

    /**
     * Lays the name out at the given width with normal alignment, line-spacing multiplier 1, no
     * extra spacing and no font padding. It returns the character offset where the first line
     * ends, or 0 for null or empty names.
     */
    private int measureLineEnd(String name, TextPaint paint, int width) {
        if (name == null|| "".equals(name)) {
            return 0;
        }
        StaticLayout layout =
                new StaticLayout(name, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        int lineEnd = layout.getLineEnd(0);
        return lineEnd;
    }

    /**
     * Cuts a file name that overflows the first line, keeping the extension visible. For example,
     * a 40-char name whose first line fits 30 chars, with extension "pdf", keeps 23 chars, then
     * "...", then ".pdf". Names that fit, and cases where the cut length is zero or less, stay
     * unchanged.
     */
    private void bindTruncatedName(TextView nameView, BinderFile file) {
        String name = file.getName();
        // While no width has been measured, the name goes to the highlighter unchanged.
        if (viewWidth != 0) {
            int lineEnd = measureLineEnd(name, nameView.getPaint(), viewWidth);
            // Cutting is needed only when the first line ends before the last character; a name
            // that fits on one line gives a line end equal to its length.
            if (name.length() > lineEnd) {
                String type = FileTypeUtils.getExtension(file.getName());
                int typeLength = 0;
                if (!StringUtils.isEmpty(type)) {
                    // The extra 1 accounts for the dot placed before the extension.
                    typeLength = type.length() + 1;
                }
                // Room is taken for the three-dot ellipsis, the dot before the extension and the
                // extension letters.
                int truncatedLength = lineEnd - 3 - typeLength;
                if (truncatedLength > 0) {
                    // Truncation is needed.
                    name = name.substring(0, truncatedLength)
                            + "..."
                            + (StringUtils.isEmpty(type) ? "" : ("." + type));
                }
            }
        }
        KeywordHighlighter hl = highlighter;
        hl.setContent(name, searchText);
        hl.applyTo(nameView);
    }

    /**
     * Used by every later bind; already bound rows keep their old highlighting until they are
     * rebound.
     */
    public void setSearchText(String text) {
        searchText = text;
    }

    public void setFilterClickListener(View.OnClickListener l) {
        filterClickListener = l;
    }

    public void setResultLimitListener(GlobalSearchResultLayout.ResultActionListener l) {
        resultLimitListener = l;
    }

    @Override
    public int getItemCount() {
        // One extra row for the filter header, so an empty result list still shows one row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // position 0 is the filter header
        if (position == 0) {
            return 0;
        }
        String type = items.get(position - 1).getType();
        if ("comment".equals(type) || "page_comment".equals(type) ||
                "todo_comment".equals(type) || "reply_comment".equals(type)) {
            return 1;
        } else if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
            return 2;
        } else if ("todo".equals(type)) {
            return 3;
        } else if ("session".equals(type)) {
            return 4;
        } else if ("transaction".equals(type)) {
            return 5;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterViewHolder) {
            bindFilterHeader((FilterViewHolder) holder);
        } else if (holder instanceof ResultViewHolder) {
            // Position 0 always gets a FilterViewHolder, so result positions here are at least 1.
            final GlobalSearchInteractor.SearchItem item = items.get(position - 1);
            final String type = item.getType();
            if ("comment".equals(type) || "page_comment".equals(type) ||
                    "todo_comment".equals(type) || "reply_comment".equals(type)) {
                bindCommentItem((ResultViewHolder) holder, item);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileItem((ResultViewHolder) holder, item);
            } else if ("todo".equals(type)) {
                bindTodoItem((ResultViewHolder) holder, item);
            } else if ("session".equals(type)) {
                bindSessionItem((ResultViewHolder) holder, item);
            } else if ("transaction".equals(type)) {
                bindTransactionItem((ResultViewHolder) holder, item);
            }
            // A new listener replaces the previous one on each bind; it captures this bind's item
            // and type, so a recycled row opens its current item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("session".equals(type)) {
                        // Meeting rows open only when the queried meeting lists the current user
                        // as a member. A null response, a meeting without the user, or an error
                        // shows the removed-content dialog.
                        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(((UserBinder) item.getEntity()).getMeetSessionKey(), new ResultCallback<UserBinder>() {
                            @Override
                            public void onCompleted(UserBinder response) {
                                boolean hadMember = false;
                                if (response != null) {
                                    for (Member member : response.getMembers2()) {
                                        if (member.isMyself()) {
                                            hadMember = true;
                                            break;
                                        }
                                    }
                                }
                                if (response != null && hadMember) {
                                    if (controller != null && controller.getOpenMeetActionListener() != null) {
                                        controller.getOpenMeetActionListener().onAction(null, response);
                                    }
                                } else {
                                    showContentRemovedDialog();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                showContentRemovedDialog();
                                Log.e(TAG, "queryMeet errorCode==" + errorCode + " ,message==" + errorMessage);
                            }
                        });
                    } else {
                        // All other types first fetch the item's binder by board id. A null result
                        // shows the removed-content dialog, while an error is only logged.
                        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinder(item.getBoardId(), new ResultCallback<UserBinder>() {
                            @Override
                            public void onCompleted(UserBinder response) {
                                if (response == null) {
                                    showContentRemovedDialog();
                                } else {
                                    if ("comment".equals(type) || "page_comment".equals(type) ||
                                            "todo_comment".equals(type) || "reply_comment".equals(type)) {
                                        if (controller != null && controller.getOpenFeedActionListener() != null) {
                                            // The feed opener gets a chat built from the locally
                                            // known binder for the board id and the item's feed
                                            // sequence as a string.
                                            UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                            controller.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(userBinder), String.valueOf(item.getFeedSequence())));
                                        }
                                    } else if ("file".equals(type) || "signature".equals(type)) {
                                        if (controller != null && controller.getOpenFeedActionListener() != null) {
                                            UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                            controller.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(userBinder), String.valueOf(item.getFeedSequence())));
                                        }

                                        // A Board holding only the item's board id is enough to
                                        // identify the binder for opening a signature file.
                                        final Board binder = new Board();
                                        binder.setObjectId(item.getBoardId());
                                        final EntityBase entity = item.getEntity();
                                        if ("signature".equals(type)) {
                                            // The signature file opens one second after the feed
                                            // action is sent. Before opening, the entity's object
                                            // id is overwritten with the board id.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    entity.setObjectId(item.getBoardId());
                                                    ActivityNavigator.openSignatureFile(
                                                            context, binder, (SignatureFile) entity, false);
                                                }
                                            }, 1000);
                                        } else {
                                            if (controller != null && controller.getOpenBinderFileListener() != null) {
                                                controller.getOpenBinderFileListener().onAction(null, (BinderFile) entity);
                                            }
                                        }
                                    } else if ("todo".equals(type)) {
                                        if (controller != null && controller.getOpenFeedActionListener() != null) {
                                            UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                            controller.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(userBinder), String.valueOf(item.getFeedSequence())));
                                        }

                                        if (controller != null && controller.getOpenTodoActionListener() != null) {
                                            controller.getOpenTodoActionListener().onAction(null, new TodoImpl((TodoItem2) item.getEntity()));
                                        }

                                    } else if ("transaction".equals(type)) {
                                        if (controller != null && controller.getOpenFeedActionListener() != null) {
                                            UserBinder userBinder = UserBinderUtils.getUserBinder(item.getBoardId());
                                            controller.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(userBinder), String.valueOf(item.getFeedSequence())));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "errorCode==" + errorCode + " ,message==" + errorMessage);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;
        // Maps view types from getItemViewType to layouts; unknown types use the messages layout,
        // matching the fallback type 1.
        if (viewType == 0) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_filter, parent, false);
            return new FilterViewHolder(convertView);
        } else {
            if (viewType == 1) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_messages_item, parent, false);
            } else if (viewType == 2) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_files_item, parent, false);
            } else if (viewType == 3) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_todos_item, parent, false);
            } else if (viewType == 4) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_meet_item, parent, false);
            } else if (viewType == 5) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_transactions_item, parent, false);
            } else {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_search_result_messages_item, parent, false);
            }
            return new ResultViewHolder(convertView);
        }
    }

    /**
     * Adds to the current list and refreshes all rows, which also rebinds the header and reruns
     * its count and load-more logic.
     */
    public void appendResults(List<GlobalSearchInteractor.SearchItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setFilterState(boolean active, int filterCount) {
        filterActive = active;
        this.filterCount = filterCount;
        // Refreshes only the header row, so the filter change does not rebind result rows.
        notifyItemRangeChanged(0, 1);
    }

    public void setResults(List<GlobalSearchInteractor.SearchItem> items) {
        // The adapter keeps the caller's list object itself, so later appendResults calls add to
        // that same list.
        this.items = items;
        resultCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Finds its views once per inflated header; resultCountView may be absent, and the header
     * binding checks it for null.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView filterView;
        ConstraintLayout filterLayout;
        TextView filterCountView, resultCountView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterView = (TextView) itemView.findViewById(R.id.tv_filter);
            filterLayout = (ConstraintLayout) itemView.findViewById(R.id.filter_layout);
            filterCountView = (TextView) itemView.findViewById(R.id.tv_filter_count);
            resultCountView = (TextView) itemView.findViewById(R.id.tv_result_count);
        }
    }

    /**
     * Each result layout has only some of these ids, so any field can be null and every bind step
     * checks it first.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView binderNameView;
        MXCoverView avatarView;
        TextView userNameView;
        TextView timeView;
        TextView contentView;
        ImageView fileIconView;
        TextView titleView;
        View dateLayout;
        TextView monthView, dayView;

        public ResultViewHolder(View itemView) {
            super(itemView);
            binderNameView = (TextView) itemView.findViewById(R.id.tv_result_binder_name);
            avatarView = (MXCoverView) itemView.findViewById(R.id.user_avatar);
            userNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            fileIconView = (ImageView) itemView.findViewById(R.id.iv_file);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            dateLayout = itemView.findViewById(R.id.layout_date);
            if (dateLayout != null) {
                // The date badge background gets the theme tint once, when the holder is created,
                // not on each bind.
                dateLayout.getBackground().setColorFilter(ThemeManager.getInstance().getColorFilter());
            }
            monthView = (TextView) itemView.findViewById(R.id.tv_month);
            dayView = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Center-crops a bitmap to the target size and then rounds its corners by a fixed pixel
     * radius.
     */
    class RoundedCornersTransform extends BitmapTransformation {
        private final byte[] cacheKeyBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);

        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }


        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The disk cache key is a fixed byte prefix followed by the radius as four big-endian
            // bytes, so images with different radii are cached apart.
            messageDigest.update(cacheKeyBytes);

            byte[] radiusData = ByteBuffer.allocate(4).putInt(radius).array();
            messageDigest.update(radiusData);
        }


        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            toTransform = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);

            return TransformationUtils.roundedCorners(pool, toTransform, radius);
        }

        /**
         * Equality and hash depend only on the radius, so Glide treats two transforms with the
         * same radius as the same and can reuse cached results.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof RoundedCornersTransform) {
                RoundedCornersTransform other = (RoundedCornersTransform) o;
                return radius == other.radius;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }

}
