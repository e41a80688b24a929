/*
 * Lists the mandatory reads of one workflow task in a RecyclerView. Each row binds the first file
 * or page referenced by its attachment, showing a name and thumbnail, and looks reviewed when the
 * attachment id is among BinderAppManager's user group ids. A click opens the mandatory-read page
 * viewer for that entity. It passes a board built from the transaction's id and whether the row is
 * still unreviewed. setData copies the new rows into the adapter's own list and redraws every row.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.util.FileTypeUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TransactionAttachmentAdapter extends RecyclerView.Adapter<TransactionAttachmentAdapter.AttachmentViewHolder> {
    private static final String TAG = "TransactionAttachmentAdapter";
    /**
     * Used when a row is clicked: its id becomes the board id and it is passed to the page viewer;
     * while it is null, nothing opens.
     */
    private final WorkflowTask transaction;
    /**
     * Owned by the adapter; setData clears and refills it, so the caller's list is copied, not
     * shared.
     */
    private List<WorkflowTask.MandatoryRead> items = new ArrayList();

    public TransactionAttachmentAdapter(Context context, WorkflowTask transaction2) {
        // Stable ids are off, so rows are matched by position only.
        super.setHasStableIds(false);
        this.transaction = transaction2;
    }

    private void openAttachment(Context context, Board board, EntityBase fileOrPage, WorkflowTask.MandatoryRead mandatoryRead, boolean unreviewed) {
        // Nothing opens without a board, a transaction and a mandatory read, or for an entity that
        // is neither a Page nor a BinderFile.
        if (!(board == null || this.transaction == null || mandatoryRead == null)) {
            if ((fileOrPage instanceof Page) || (fileOrPage instanceof BinderFile)) {
                // The mandatory read travels to the viewer wrapped in this value object.
                MandatoryReadAttachmentVO mandatoryReadAttachmentVO = new MandatoryReadAttachmentVO();
                mandatoryReadAttachmentVO.setMandatoryRead(mandatoryRead);
                ActivityNavigator.navigateToMandatoryReadPageView(context, board, this.transaction, fileOrPage, mandatoryReadAttachmentVO, true, true, unreviewed);
            }
        }
    }

    public int getItemCount() {
        return countItems();
    }

    /**
     * Returns 0 for a null list rather than throwing.
     */
    protected int countItems() {
        List<WorkflowTask.MandatoryRead> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public WorkflowTask.MandatoryRead getItem(int position) {
        // Out-of-range positions, including -1, give null instead of an exception.
        if (position < 0 || position >= this.items.size()) {
            return null;
        }
        return this.items.get(position);
    }

    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        holder.bind(position);
    }

    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AttachmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_transaction_review_attachments, parent, false));
    }

    public void setData(List<WorkflowTask.MandatoryRead> data) {
        Log.i(TAG, "setData: data={}", data);
        // A null list is ignored and the old rows stay; an empty list clears every row.
        if (data != null) {
            this.items.clear();
            this.items.addAll(data);
            notifyDataSetChanged();
        }
    }


    class AttachmentViewHolder extends BaseViewHolder {
        /**
         * The entity last bound to this row, which onItemClick opens; it is null when the
         * attachment has no reference.
         */
        private EntityBase fileOrPage;
        private final ImageView thumbnail;
        private final TextView nameText;
        private BrandingTextView resendView;
        private ViewGroup reviewGroup;
        private ImageView reviewIcon;

        public AttachmentViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_thumbnail);
            nameText = view.findViewById(R.id.tv_name);
            resendView = view.findViewById(R.id.tv_resend);
            reviewGroup = view.findViewById(R.id.group_review);
            reviewIcon = view.findViewById(R.id.iv_review);
        }

        private void bindFileOrPage(EntityBase entityBase) {
            this.fileOrPage = entityBase;
            String name = null;
            // A null entity leaves the name and thumbnail as the recycled row had them.
            if (entityBase != null) {
                Page page = null;
                // A BinderFile is named by its own name and drawn from its page; a Page is named
                // by its page name.
                if (entityBase instanceof BinderFile) {
                    BinderFile binderFile = (BinderFile) entityBase;
                    page = binderFile.getPage();
                    name = binderFile.getName();
                } else if (entityBase instanceof Page) {
                    page = (Page) entityBase;
                    name = page.getName();
                }
                // Empty names fall back to FileUtils.getDisplayName on the page, which is null
                // when a BinderFile has no page.
                if (TextUtils.isEmpty(name)) {
                    name = FileUtils.getDisplayName(page);
                }
                if (!TextUtils.isEmpty(name)) {
                    nameText.setText(name);
                } else {
                    // Set to empty rather than skipped, so a recycled row does not keep the
                    // previous name.
                    nameText.setText("");
                }
                // A page gives a loaded thumbnail with ic_file_generic passed as the default
                // drawable; a BinderFile without a page gets an icon chosen by its file type; any
                // other entity keeps the old image.
                if (page != null) {
                    ImageLoader.loadThumbnail(page, thumbnail, R.drawable.ic_file_generic);
                } else if (entityBase instanceof BinderFile) {
                    BinderFile binderFile2 = (BinderFile) entityBase;
                    thumbnail.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType(binderFile2)));
                }
            }
        }

        /**
         * Only the first reference is shown. A null file or an empty reference list leaves the row's
         * views as they were and clears the kept entity.
         */
        private void bindFirstPage(ReferencingFile referencingFile) {
            this.fileOrPage = null;
            if (referencingFile != null) {
                List<EntityBase> entityBaseList = referencingFile.retrieveReferences();
                if (entityBaseList != null && !entityBaseList.isEmpty()) {
                    bindFileOrPage(entityBaseList.get(0));
                }
            }
        }

        @Override
        public void bind(int position) {
            // getItem is null only out of range, so positions given by the RecyclerView are taken
            // as valid, and the attachment must not be null.
            final WorkflowTask.MandatoryRead item = getItem(position);
            bindFirstPage(item.attachment);

            // Reviewed state is read from the shared user group ids at each bind, so
            // notifyDataSetChanged after an id is added redraws the row as reviewed: second
            // background, resend text hidden, review icon shown.
            if (BinderAppManager.getInstance().getUserGroupIds().contains(item.attachment.getId())) {
                reviewGroup.setBackground(BinderAppManager.getAppContext().getResources().getDrawable(R.drawable.transaction_attachment_review_send_2));
                resendView.setVisibility(View.GONE);
                reviewIcon.setVisibility(View.VISIBLE);
            } else {
                reviewGroup.setBackground(BinderAppManager.getAppContext().getResources().getDrawable(R.drawable.transaction_attachment_review_send));
                resendView.setVisibility(View.VISIBLE);
                reviewIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            Log.i(TransactionAttachmentAdapter.TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", this.fileOrPage, TransactionAttachmentAdapter.this.transaction);
            WorkflowTask.MandatoryRead item = getItem(position);
            // True when the row's attachment id is not yet recorded; a null item gives false, and
            // openAttachment then does nothing anyway.
            boolean unreviewed = item != null && !BinderAppManager.getInstance().getUserGroupIds().contains(item.attachment.getId());
            if (!(this.fileOrPage == null || TransactionAttachmentAdapter.this.transaction == null)) {
                // A board holding only the transaction's id is built for each click, and the
                // application context starts the viewer.
                Board board = new Board();
                board.setObjectId(TransactionAttachmentAdapter.this.transaction.getObjectId());
                TransactionAttachmentAdapter.this.openAttachment(BinderAppManager.getAppContext(), board, this.fileOrPage, item, unreviewed);
            }

        }
    }
}
