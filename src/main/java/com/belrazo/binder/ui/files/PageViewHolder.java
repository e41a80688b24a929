/*
 * Binds a Page to a list row: it fills optional child views, loads the page thumbnail, and routes
 * clicks either into selection or to a listener. The constructor looks up every child view once
 * and hides the play button and upload spinner. bind() then chooses what to load by view type and
 * syncs the checkbox and page number with the shared SelectionModel. Any of the child views may be
 * missing from the inflated layout, so each use is guarded by a null check.
 */
package com.belrazo.binder.ui.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.common.framework.R;

public class PageViewHolder extends BaseFileViewHolder implements View.OnClickListener {

    private final TextView pageInfo;
    private final TextView comments;
    private final ImageView thumbnail;
    private final ImageView webIndicator;
    private final CheckBox selectedCheck;
    private final ImageView mediaIcon;
    private final ImageView mediaPlay;

    private final PageGroupAdapter.PageGroupListener listener;
    private Page item;

    public PageViewHolder(View itemView,
            SelectionModel selectionModel,
            PageGroupAdapter.PageGroupListener listener) {
        super(itemView, selectionModel);
        this.listener = listener;
        itemView.setOnClickListener(this);

        pageInfo = (TextView) itemView.findViewById(R.id.tv_page_info);
        selectedCheck = (CheckBox) itemView.findViewById(R.id.iv_page_selected);
        comments = (TextView) itemView.findViewById(R.id.tv_page_comments);

        thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        webIndicator = (ImageView) itemView.findViewById(R.id.web_indicator);

        mediaPlay = (ImageView) itemView.findViewById(R.id.iv_media_play);
        if (mediaPlay != null) {
            mediaPlay.setVisibility(View.GONE);
        }
        mediaIcon = (ImageView) itemView.findViewById(R.id.media_icon);
        ProgressBar pb = (ProgressBar) itemView.findViewById(R.id.pb_uploading);
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Used for view type 1: loads the thumbnail, shows the play button tagged with the current
     * page, and hides the generic media icon.
     */
    private void bindMediaItem() {
        loadThumbnail();
        if (mediaPlay != null) {
            mediaPlay.setTag(item);
            mediaPlay.setImageResource(R.drawable.play_button);
            mediaPlay.setVisibility(View.VISIBLE);
        }
        if (mediaIcon != null) {
            mediaIcon.setVisibility(View.GONE);
        }
    }

    private void loadThumbnail() {
        // Returns without loading when bind has not yet supplied a page.
        if (item == null) {
            return;
        }

        if (thumbnail != null) {
            ImageLoader.loadThumbnail(item, thumbnail);
        }
    }

    public void bind(Page item) {
        this.item = item;

        // Type 1 gets the thumbnail plus the play button, types 2 to 4 get only the thumbnail, and
        // any other type loads nothing.
        switch (getItemViewType()) {
            case 1:
                bindMediaItem();
                break;
            case 2:
            case 3:
            case 4:
                loadThumbnail();
                break;
        }

        if (selectedCheck != null) {
            selectedCheck.setVisibility(selectionModel.isSelectionModeOn() ? View.VISIBLE : View.GONE);
            // Selection is looked up by adapter position, with a fixed 0L as the second key.
            selectedCheck.setChecked(selectionModel.isSelected(getPosition(), 0L));
        }

        if (pageInfo != null) {
            // Shows the position counted from one, so the row at position 0 reads "1".
            pageInfo.setText(String.valueOf(getPosition() + 1));
        }
    }

    @Override
    public void onClick(View view) {
        // A true result means the click changed the selection, so the checkbox and the listener
        // get the new selected state. Otherwise it is a plain click, which goes to onPageClicked.
        if (selectionModel.toggleSelection(this)) {
            if (selectedCheck != null) {
                selectedCheck.setChecked(super.isSelected());
            }
            if (listener != null) {
                listener.onPageSelected(item, super.isSelected());
            }
        } else if (listener != null) {
            listener.onPageClicked(item);
        }
    }

}
