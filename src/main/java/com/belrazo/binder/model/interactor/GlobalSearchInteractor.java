/*
 * Declares an asynchronous search API and the value types it exchanges. A caller builds a
 * SearchCriteria with chained setters, passes it to search together with a callback, and receives
 * a SearchResult holding an error code and SearchItems. cancelSearch takes an id, and cleanup
 * releases resources. SearchCriteria.toJson flattens the keyword, category, paging, date range and
 * filter pairs into one JSON object. A SearchItem maps its type string to an entity class and
 * fills that entity with its team id and one of its id fields. The setters are package-private, so
 * only this package can fill results.
 */
package com.belrazo.binder.model.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.MeetSettingsEntity;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global Search interactor to search entities.
 */
@SuppressWarnings("rawtypes")
public interface GlobalSearchInteractor {

    /**
     * Search entities with criteria
     *
     * @param criteria {@link SearchCriteria}
     * @param callback {@link ResultCallback}
     */
    void search(SearchCriteria criteria, ResultCallback<SearchResult> callback);

    /**
     * Cancel the search operation with Id.
     *
     * @param id cancel the search operation with id
     */
    void cancelSearch(String id);

    /**
     * Release all the resources.
     */
    void cleanup();

    /**
     * Search result with error code and items.
     */
    class SearchResult {
        /**
         * A result that never reaches setErrorCode reports -1.
         */
        private int errorCode = -1;
        /**
         * getItems returns this same list, so any change the caller makes to it changes the
         * result.
         */
        private List<SearchItem> items = new ArrayList<>();

        public SearchResult() {
        }

        /**
         * Adds the item.
         *
         * @param item the {@link SearchItem} with required fields
         */
        void addItem(SearchItem item) {
            items.add(item);
        }

        /**
         * Gets the errorCode if some error when search
         *
         * @return error code
         */
        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Gets matched entity items.
         *
         * @return the matched item list.
         */
        public List<SearchItem> getItems() {
            return items;
        }

        void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        // The message is not kept.
        void setErrorMessage(String errorMessage) {
        }
    }

    /**
     * Search Result item only include required fields.
     */
    class SearchItem {

        private String boardId;

        private String teamId;

        /**
         * Becomes the entity id only for the session and user_board types.
         */
        private String userBoardId;

        /**
         * Becomes the entity id for every other known type.
         */
        private String title;

        private MeetSettingsEntity innerBoard;

        private long feedSequence;

        private String type;

        public SearchItem() {
        }

        public String getBoardId() {
            return boardId;
        }

        public EntityBase getEntity() {
            EntityBase eb = null;
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type)
                    || "reply_comment".equals(type)) {
                eb = new PostEntity();
            } else if ("file".equals(type)) {
                eb = new BinderFile();
            } else if ("todo".equals(type)) {
                eb = new TodoItem2();
            } else if ("session".equals(type) || "user_board".equals(type)) {
                eb = new UserBinder();
            } else if ("transaction".equals(type)) {
                eb = new WorkflowTask();
            } else if ("signature".equals(type)) {
                eb = new SignatureFile();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }

            // Both branches use teamId as the object id. Example: type "file" with title "abc"
            // gives a BinderFile whose id is "abc".
            if ("session".equals(type) || "user_board".equals(type)) {
                eb.setObjectId(teamId);
                eb.setId(userBoardId);
            } else if (eb != null) {
                eb.setObjectId(teamId);
                eb.setId(title);
            }

            return eb;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        /**
         * Returns null for session items. Otherwise the board is created once and cached, so a
         * later setTeamId does not change the cached board's object id.
         */
        public MeetSettingsEntity getInnerBoard() {
            if ("session".equals(type))
                return null;

            if (innerBoard == null) {
                innerBoard = new MeetSettingsEntity();
                innerBoard.setObjectId(teamId);
            }
            return innerBoard;
        }

        public String getType() {
            return type;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setTitle(String title) {
            this.title = title;
        }

        void setTeamId(String teamId) {
            this.teamId = teamId;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Search criteria to search entities.
     */
    class SearchCriteria {
        private DateRange dateRange;
        private SearchFilter filter;
        private String category;
        private String keyword;
        private int startIndex;
        /**
         * Used when pageSize is never called.
         */
        private int pageSize = 40;
        /**
         * Holds the constructor's id and is sent as "sequence" only when non-empty.
         */
        private String sequence;

        public SearchCriteria(String id) {
            this.sequence = id;
        }

        public SearchCriteria category(String category) {
            this.category = category;
            return this;
        }

        public SearchCriteria dateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        /**
         * The filter is created on the first call; a repeated name replaces the earlier value,
         * because the filter is backed by a HashMap.
         */
        public SearchCriteria addFilter(String name, String value) {
            if (filter == null) {
                filter = new SearchFilter();
            }
            filter.put(name, value);
            return this;
        }

        public SearchCriteria keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria startIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public SearchCriteria pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(sequence)) {
                    json.put("sequence", sequence);
                }
                // JSONObject.put with a null value removes the key, so an unset keyword or
                // category is left out.
                json.put("keyword", keyword);
                json.put("category", category);

                if (dateRange != null) {
                    json.put("from_time", dateRange.getFrom());
                    json.put("to_time", dateRange.getTo());
                }

                json.put("start_index", startIndex);
                json.put("page_size", pageSize);

                // Filters go in last, so a filter named "page_size" with value "10" replaces the
                // page size put above.
                if (filter != null) {
                    Set<Map.Entry<String, String>> entries = filter.getEntries();
                    for (Map.Entry<String, String> entry : entries) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", id='" + sequence + '\'' +
                    '}';
        }
    }

    /**
     * Search filters.
     */
    class SearchFilter {
        private Map<String, String> filters;

        public SearchFilter() {
            filters = new HashMap<>(5);
        }

        public SearchFilter put(String name, String value) {
            filters.put(name, value);
            return this;
        }

        Set<Map.Entry<String, String>> getEntries() {
            return filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }

    /**
     * Date Range for search condition.
     */
    class DateRange implements Parcelable {
        private long from;

        private long to;

        /**
         * The Parcelable mechanism uses this to rebuild ranges from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public DateRange createFromParcel(Parcel source) {
                return new DateRange(source);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }

        @Override
        public int describeContents() {
            // 0 signals that the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // from is written before to, and the Parcel constructor reads them in the same order;
            // the two must stay matched.
            dest.writeLong(from);
            dest.writeLong(to);
        }

        public DateRange(Parcel in) {
            from = in.readLong();
            to = in.readLong();
        }
    }
}
