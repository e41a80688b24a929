/*
 * Shows a list of BinderFile items in a RecyclerView, one row per file with a type icon, the file
 * name and a relative "modified" time. setAttachments swaps in the list and rebinds every row.
 * onCreateViewHolder inflates a row whose three views the holder looks up once, and
 * onBindViewHolder fills them and sets a click that opens the file in its board. The Context given
 * to the constructor is the one used for that navigation.
 */
package com.belrazo.mepsdk.attach;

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
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    /**
     * Caches the icon, name and date views once per inflated row, so binding does not search the
     * view tree again.
     */
    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private TextView infoView;
        private TextView dateTimeView;

        public AttachmentViewHolder(View v) {
            super(v);
            thumbnailView = v.findViewById(com.belrazo.mepsdk.R.id.iv_thumbnail);
            infoView = v.findViewById(com.belrazo.mepsdk.R.id.tv_info);
            dateTimeView = v.findViewById(com.belrazo.mepsdk.R.id.tv_date_time);
        }
    }

    private List<BinderFile> attachments = new ArrayList<>();
    private Context context;

    public AttachmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AttachmentViewHolder holder = new AttachmentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(com.belrazo.mepsdk.R.layout.mx_item_sr_attachments, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int pos) {
        final BinderFile attachment = attachments.get(pos);
        // The icon is chosen from the file type derived from the name, so a file with no name
        // still gets the icon for whatever type an empty name maps to.
        holder.thumbnailView.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType(attachment.getName())));
        // An empty name is cleared explicitly because rows are recycled and would otherwise keep
        // the previous file's text.
        if (!TextUtils.isEmpty(attachment.getName())) {
            holder.infoView.setText(attachment.getName());
        } else {
            holder.infoView.setText("");
        }

        long time = attachment.getUpdatedTime();
        // A time of zero or less counts as unknown, so the date line is blanked instead of being
        // formatted.
        if (time > 0) {
            StringBuffer info = new StringBuffer().append(BinderAppManager.getFormattedString(R.string.Modified, RelativeDateFormatter.formatTimeOrDate(time)));
            holder.dateTimeView.setText(info.toString());
        } else {
            holder.dateTimeView.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the object id is set on the new Board; the navigator receives that board
                // together with the file itself.
                Board board = new Board();
                board.setObjectId(attachment.getBoardId());
                ActivityNavigator.navigateToPageView2(context, board, attachment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public void setAttachments(List<BinderFile> attachments) {
        // The caller's list is stored by reference, not copied, and notifyDataSetChanged rebinds
        // every visible row.
        this.attachments = attachments;
        notifyDataSetChanged();
    }
}
