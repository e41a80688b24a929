package com.belrazo.binder.ui.flow.file2;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.common.framework.R;

/**
 * Header card of a page flow (BinderFileFragment): the page name, its thumbnail (a tap opens the
 * page) and the to-do switch of the flow.
 */
public class FileDetailsViewHolder extends BaseFileItemHolder<Page> {

    /**
     * Callbacks for the thumbnail and the to-do switch. These are kept apart from the base
     * Listener that goes to super.
     */
    public interface ViewHolderListener {
        void onCheckedChanged2(CompoundButton buttonView, boolean isChecked);

        void onShareInfo(View v, BinderFlow flow, Page page);
    }

    private final View fileInfoLayout;
    private final TextView titleText;
    private final ImageView previewImage;
    private final View todoOptionLayout;
    private final BrandingSwitch todoSwitch;
    private final View lineLayout;
    /**
     * This can be replaced through setListener2 and may be null. Each use checks for null first.
     */
    private ViewHolderListener viewHolderListener;

    public FileDetailsViewHolder(Context context, View itemView, Listener listener, ViewHolderListener viewHolderListener) {
        super(context, itemView, listener);
        this.viewHolderListener = viewHolderListener;
        // A layout that lacks one of these ids leaves that field null, and every later use checks
        // for that.
        fileInfoLayout = itemView.findViewById(R.id.layout_file_info);
        titleText = (TextView) itemView.findViewById(R.id.tv_title);
        previewImage = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        todoOptionLayout = itemView.findViewById(R.id.layout_todo_option);
        todoSwitch = (BrandingSwitch) itemView.findViewById(R.id.btn_todo_switch);
        lineLayout = itemView.findViewById(R.id.line_layout);
        if (previewImage != null) {
            // The holder handles the thumbnail tap itself, in onClick.
            previewImage.setOnClickListener(this);
        }
        if (todoSwitch != null) {
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed drops changes that did not come from a touch, such as
                    // setTodoChecked. The outer field is read when the event fires, so a listener
                    // set later through setListener2 is the one called.
                    if (FileDetailsViewHolder.this.viewHolderListener != null && buttonView.isPressed()) {
                        FileDetailsViewHolder.this.viewHolderListener.onCheckedChanged2(buttonView, isChecked);
                    }
                }
            });
        }
    }

    public void setListener2(ViewHolderListener listener) {
        this.viewHolderListener = listener;
    }

    public void setTodoChecked(boolean checked) {
        if (todoSwitch != null) {
            // This fires the change listener, but the isPressed check stops it from reaching
            // onCheckedChanged2.
            todoSwitch.setChecked(checked);
        }
    }

    /**
     * Hides the to-do option; the separator line shows in its place.
     */
    public void hideTodoOption() {
        if (todoOptionLayout != null) {
            // A later onItemStateChanged can make this visible again, because it recomputes the
            // visibility without looking at this call. It leaves lineLayout as it is.
            todoOptionLayout.setVisibility(View.GONE);
        }
        if (lineLayout != null) {
            lineLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onItemStateChanged(int state) {
        if (todoOptionLayout != null) {
            // The option shows only when all three hold. The feature flag is read again on each
            // state change.
            todoOptionLayout.setVisibility(showBaseInfo && todoAllowed
                    && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void bind(int position) {
        // The base bind runs first, and the code below reads entity and showBaseInfo after it.
        super.bind(position);
        if (fileInfoLayout != null) {
            fileInfoLayout.setVisibility(showBaseInfo ? View.VISIBLE : View.GONE);
        }
        // the page's thumbnail shows (and takes the tap that opens the page) in the half view too
        if (previewImage != null && entity != null) {
            ImageLoader.loadThumbnail(entity, previewImage);
        }
        if (!showBaseInfo || entity == null) {
            // In the half view, or with no page, the method stops here, before the title and the
            // creator line are set.
            return;
        }
        if (titleText != null) {
            titleText.setText(FileUtils.getDisplayName(entity));
        }
        showCreatorInfo(entity.getCreator(), entity.getCreatedTime());
    }

    @Override
    public void onClick(View view) {
        // A thumbnail tap is sent with both the flow and the page.
        if (view == previewImage) {
            if (viewHolderListener != null) {
                viewHolderListener.onShareInfo(view, flow, entity);
            }
        } else {
            super.onClick(view);
        }
    }
}
