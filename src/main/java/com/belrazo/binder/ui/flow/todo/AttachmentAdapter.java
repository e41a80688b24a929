package com.belrazo.binder.ui.flow.todo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileTypeUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    private static final String TAG = "AttachmentAdapter";

    /**
     * The attachments' owner. Its binder id and concrete type decide where a tapped row navigates,
     * and when it is null taps do nothing.
     */
    private final TodoItem baseObject;
    /**
     * Owned by the adapter: setData copies the caller's elements into it rather than keeping the
     * caller's list.
     */
    private List<EntityBase> items = new ArrayList();

    public AttachmentAdapter(TodoItem baseObject) {
        // Rows have no stable ids, so each notifyDataSetChanged rebinds every visible row instead
        // of matching rows by id.
        super.setHasStableIds(false);
        this.baseObject = baseObject;
    }

    @Override
    public int getItemCount() {
        return this.getDataCount();
    }

    protected int getDataCount() {
        return items != null ? items.size() : 0;
    }

    public EntityBase getAttachment(int position) {
        // Out-of-range positions such as -1 or size() give null instead of throwing. The
        // context-menu path and bind both rely on this, and bind shows a null as an unknown-file
        // row with empty texts.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(AttachmentAdapter.AttachmentViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mx_item_todo_attachments, parent, false);
        AttachmentAdapter.AttachmentViewHolder vh = new AttachmentAdapter.AttachmentViewHolder(v);
        return vh;
    }

    public void removeAttachment(EntityBase entity) {
        Log.i(TAG, "removeAttachment");
        // Matching uses the entity's equals. The fragment passes a newly built wrapper holding
        // only an object id and an id, so a row goes only if that equals treats it as the same.
        // When nothing matches, no refresh is posted.
        if (items.remove(entity)) {
            Log.i(TAG, "removeAttachment: success");
            super.notifyDataSetChanged();
        }
    }

    public void setData(List<EntityBase> data) {
        Log.i(TAG, "setData: data={}", data);
        // A null list is ignored and the current rows stay; an empty list clears them.
        if (data != null) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's views and the entity last bound to it, which onItemClick opens.
     */
    class AttachmentViewHolder extends BaseViewHolder {
        private final ImageView thumbnail;
        private final TextView infoText;
        private final TextView dateTimeText;
        /**
         * Null when the row was bound empty, which makes taps on it do nothing.
         */
        private EntityBase entity;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            infoText = (TextView) itemView.findViewById(R.id.tv_info);
            dateTimeText = (TextView) itemView.findViewById(R.id.tv_date_time);
        }

        /**
         * Collects name, page and updated time, picks the icon, then fills both texts. A
         * BinderFile supplies its own name and time plus its page; a Page supplies its own.
         */
        private void bindEntity(EntityBase item) {
            this.entity = item;
            String name = null;
            Page page = null;
            long updatedTime = 0;

            if (item != null) {

                if (item instanceof BinderFile) {
                    BinderFile file = (BinderFile) item;
                    page = file.getPage();
                    name = file.getName();
                    updatedTime = file.getUpdatedTime();
                } else if (item instanceof Page) {
                    page = (Page) item;
                    updatedTime = page.getUpdatedTime();
                    name = page.getName();
                }

                // A file's icon comes from its own type. A page's icon comes from the file behind
                // it, or is the unknown-file icon when it has none.
                if (item instanceof BinderFile) {
                    thumbnail.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType((BinderFile) item)));
                } else if (item instanceof Page) {
                    page = (Page) item;
                    BinderFile file = page.getFile();
                    if (file != null) {
                        thumbnail.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType(file)));
                    } else {
                        thumbnail.setImageResource(R.drawable.file_unknownfile);
                    }
                }

                // When the entity's own name is empty, the page's display name is used instead.
                if (TextUtils.isEmpty(name)) {
                    name = FileUtils.getDisplayName(page);
                }
            } else {
                thumbnail.setImageResource(R.drawable.file_unknownfile);
            }

            if (!TextUtils.isEmpty(name)) {
                infoText.setText(name);
            } else {
                infoText.setText("");
            }

            // 0 is the default set above and means no time was found, so the line is cleared
            // rather than formatting a zero timestamp.
            if (updatedTime > 0) {
                StringBuffer text = new StringBuffer();
                String modifyText = BinderAppManager.getFormattedString(R.string.Modified,
                        RelativeDateFormatter.formatTimeOrDate(updatedTime));
                text.append(modifyText);
                dateTimeText.setText(text.toString());
            } else {
                dateTimeText.setText("");
            }
        }

        private void openEntity(Context context, Board board, EntityBase entity) {
            if (board == null || baseObject == null) {
                return;
            }
            if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
                return;
            }
            if (baseObject instanceof BinderFlow) {
                ActivityNavigator.navigateToAttachmentsInFlowPageView(context, board,
                        (BinderFlow) baseObject, entity);
            } else if (baseObject instanceof TodoItem2) {
                ActivityNavigator.navigateToAttachmentsPageView2(context, board,
                        (TodoItem2) baseObject, entity);
            }
        }

        @Override
        public void bind(int position) {
            EntityBase item = getAttachment(position);
            // Wrapper entries are unwrapped to their first reference. Anything else, including
            // null from an out-of-range position, goes to bindEntity as is.
            if (item instanceof ReferencingFile) {
                bindTodoAttachment((ReferencingFile) item);
            } else if (item instanceof FileReferences) {
                bindFlowAttachment((FileReferences) item);
            } else {
                bindEntity(item);
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", this.entity, baseObject);
            if (this.entity == null || baseObject == null) {
                return;
            }
            // The Board carries only the base object's binder id as its object id, which is all
            // the navigation calls receive about it.
            Board board = new Board();
            board.setObjectId(baseObject.getBinderId());

            openEntity(BinderAppManager.getAppContext(), board, this.entity);
        }

        /**
         * With no reference files the row is bound as empty, so nothing from its previous binding
         * is kept. The same holds for a to-do's attachment.
         */
        void bindFlowAttachment(FileReferences attachment) {
            EntityBase item = null;
            if (attachment != null) {
                List<EntityBase> referenceFile = attachment.getReferenceFiles();
                if (referenceFile != null && !referenceFile.isEmpty()) {
                    // Only the first reference is shown; further references in the list are
                    // ignored.
                    item = referenceFile.get(0);
                }
            }
            bindEntity(item);
        }

        void bindTodoAttachment(ReferencingFile attachment) {
            EntityBase item = null;
            if (attachment != null) {
                List<EntityBase> references = attachment.retrieveReferences();
                if (references != null && !references.isEmpty()) {
                    // As for flows, only the first retrieved reference is shown.
                    item = references.get(0);
                }
            }
            bindEntity(item);
        }
    }
}
