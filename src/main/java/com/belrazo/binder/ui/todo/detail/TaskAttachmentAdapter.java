/*
 * Feeds a list with one header row for adding a file, followed by one row per attachment of a
 * task. setAttachments copies the given list and refreshes the list. getView inflates a row for
 * its type only when no recycled view is passed, then bindView fills it from the first reference
 * of the attachment, choosing the icon and name by whether that reference is a BinderFile or a
 * Page. Clicks on a file row go through the holder's stored position back to getItem and on to the
 * AttachmentListener, whose isCompleted answer also decides whether names and the add action look
 * enabled.
 */
package com.belrazo.binder.ui.todo.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileTypeUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class TaskAttachmentAdapter extends BaseAdapter {
    /**
     * The adapter's own copy of the caller's attachments; setAttachments empties and refills it,
     * and nothing sets it to null.
     */
    private List<ReferencingFile> attachments = new ArrayList<>();
    /**
     * Receives add and file clicks and answers isCompleted, which bindView reads on every bind.
     */
    private AttachmentListener listener;
    /**
     * When true, the header and its add text are disabled; setEditable does not refresh the list,
     * so a change shows the next time the header is bound.
     */
    private boolean editable;

    public TaskAttachmentAdapter(AttachmentListener listener) {
        this.listener = listener;
    }

    public void setAttachments(List<ReferencingFile> attachments) {
        // Clearing first means a null argument leaves the list empty, so only the header row
        // remains.
        this.attachments.clear();
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        this.notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public int getCount() {
        // One extra row for the header: with 3 attachments the count is 4, and positions 1 to 3
        // are files.
        return attachments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (attachments == null) {
            return null;
        }
        // position 0 is the header row
        int actualPosition = position - 1;
        // Position 2 maps to index 1; position 0, or any position past the end, gives null.
        if (actualPosition < 0 || actualPosition >= attachments.size()) {
            return null;
        }
        return attachments.get(actualPosition);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows of the two types are kept apart by getViewTypeCount and getItemViewType, so a
        // recycled view already carries the holder type that bindView casts its tag to.
        if (view == null) {
            view = createView(parent.getContext(), position, parent);
        }
        bindView(view, parent.getContext(), position);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header (type 1); every other position is a file row (type 0).
        if (position == 0) {
            return 1;
        }
        return 0;
    }

    private void bindView(View view, Context context, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            String fileName = null;
            FileHolder holder = ((FileHolder) view.getTag());
            // Keeping the current position on the holder lets the shared click listener find the
            // right attachment for a recycled row.
            holder.position = position;
            ReferencingFile attachment = (ReferencingFile) getItem(position);
            // Only the first reference sets the icon and name; when there are no references, this
            // row shows the unknown-file icon and an empty name.
            if (attachment.retrieveReferences() != null && attachment.retrieveReferences().size() > 0) {
                EntityBase entityBase = attachment.retrieveReferences().get(0);
                if (entityBase != null) {
                    BinderFile fileEntity = null;
                    Page pageEntity = null;
                    // A BinderFile supplies its own name and its page; a Page supplies its name
                    // and, through getFile, the file whose type picks the icon.
                    if (entityBase instanceof BinderFile) {
                        fileEntity = (BinderFile) entityBase;
                        pageEntity = fileEntity.getPage();
                        fileName = fileEntity.getName();
                    } else if (entityBase instanceof Page) {
                        pageEntity = (Page) entityBase;
                        fileName = pageEntity.getName();
                    }
                    if (fileEntity != null) {
                        holder.thumbnailView.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType(fileEntity)));
                    } else if (pageEntity != null) {
                        // A Page without a parent file gets the unknown-file icon.
                        BinderFile parent = pageEntity.getFile();
                        if (parent != null) {
                            holder.thumbnailView.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType(parent)));
                        } else {
                            holder.thumbnailView.setImageResource(R.drawable.file_unknownfile);
                        }
                    }
                    // When the entity name is empty, the display name of the page is used instead;
                    // for a BinderFile that is the page returned by getPage.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = FileUtils.getDisplayName(pageEntity);
                    }
                } else {
                    holder.thumbnailView.setImageResource(R.drawable.file_unknownfile);
                }

                // The text is always set, empty when no name was found, so a recycled row never
                // keeps the previous attachment's name.
                if (!TextUtils.isEmpty(fileName)) {
                    holder.nameView.setText(fileName);
                } else {
                    holder.nameView.setText("");
                }

                // Names look disabled once the listener reports the task as completed.
                holder.nameView.setEnabled(!listener.isCompleted());
            } else {
                holder.thumbnailView.setImageResource(R.drawable.file_unknownfile);
                holder.nameView.setText("");
                holder.nameView.setEnabled(!listener.isCompleted());
            }
        } else if (type == 1) {
            // The header row itself is enabled only while not editing.
            view.setEnabled(!editable);
            HeaderHolder holder = (HeaderHolder) view.getTag();
            TextView addFileTextView = holder.addTextView;
            if (addFileTextView != null && listener != null) {
                // While editing, the add text is disabled; otherwise it follows the task's
                // completion state.
                if (editable) {
                    addFileTextView.setEnabled(false);
                } else {
                    addFileTextView.setEnabled(!listener.isCompleted());
                }
            }
        }
    }

    private View createView(Context context, int position, ViewGroup parent) {
        View view = null;
        int type = getItemViewType(position);
        if (type == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.task_attachment_file, null);
            // Every file row shares the same click and long-click listeners; the holder attaches
            // them to the row view.
            FileHolder holder = new FileHolder(view, itemClickListener, itemLongClickListener);
            holder.position = position;
            view.setTag(holder);
        } else if (type == 1) {
            view = LayoutInflater.from(context).inflate(R.layout
                    .task_attachment_file_header, null);
            // The whole header row triggers the add action.
            view.setTag(new HeaderHolder(view, addClickListener));
        }
        return view;
    }

    private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener
            () {

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed.
            return false;
        }

    };

    private final View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAddClicked(v);
            }
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            FileHolder holder = (FileHolder) view.getTag();
            // Uses the position stored at bind time; a header or out-of-range position makes
            // getItem return null, and the click is ignored.
            ReferencingFile referencingFile = (ReferencingFile) getItem(holder.position);
            if (referencingFile != null) {
                if (referencingFile.retrieveReferences() != null
                        && !referencingFile.retrieveReferences().isEmpty()) {
                    EntityBase entityBase = referencingFile.retrieveReferences().get(0);
                    if (entityBase != null && listener != null) {
                        // Only the first reference is dispatched: a BinderFile goes to
                        // onBinderFileClicked, a Page to onLocalFileClicked, and any other type
                        // does nothing.
                        if (entityBase instanceof BinderFile) {
                            listener.onBinderFileClicked((BinderFile) entityBase);
                        } else if (entityBase instanceof Page) {
                            listener.onLocalFileClicked((Page) entityBase);
                        }
                    }
                }
            }
        }
    };

    /**
     * Finds the thumbnail and name views of a file row and attaches the given listeners to the
     * whole row; the click listener expects this holder to be the row view's tag.
     */
    public class FileHolder extends TaskAttachmentAdapter.ItemHolder {
        public FileHolder(View view, View.OnClickListener itemClickListener,
                          View.OnLongClickListener itemLongClickListener) {
            this.thumbnailView = (ImageView) view.findViewById(R.id.iv_file_thumbnail);
            this.nameView = (TextView) view.findViewById(R.id.tv_file_name);
            view.setOnClickListener(itemClickListener);
            view.setOnLongClickListener(itemLongClickListener);
        }
    }

    /**
     * View references for the header row, whose whole view is wired to the add click listener.
     */
    private static class HeaderHolder {
        public TextView addTextView;
        public ImageView thumbnailView;

        public HeaderHolder(View view, View.OnClickListener addClickListener) {
            this.addTextView = (TextView) view.findViewById(R.id.add_file_text_view);
            view.setOnClickListener(addClickListener);
            this.thumbnailView = (ImageView) view.findViewById(R.id.iv_file_thumbnail);
        }
    }

    /**
     * Base of the row holders; its private constructor limits subclasses to classes nested in this
     * adapter, and position is the adapter position, header included, last bound to the row.
     */
    static class ItemHolder {
        public ImageView thumbnailView;
        public TextView nameView;
        public int position;

        private ItemHolder() {}
    }

    /**
     * Callbacks the hosting screen implements: isCompleted is polled during binding, and the
     * others fire on clicks.
     */
    public interface AttachmentListener {
        void onLocalFileClicked(Page pageEntity);

        void onAddClicked(View v);

        boolean isCompleted();

        void onBinderFileClicked(BinderFile binderFile);
    }
}
