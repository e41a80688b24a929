package com.belrazo.binder.ui.flow.file;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.common.framework.R;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.ui.util.FileTypeUtils;

public class FileItemHolder extends BaseFileItemHolder<BinderFile> implements View.OnClickListener {

    /**
     * Receives the holder's user actions; both the preview image click and the whole-item click
     * arrive as onPreviewClicked with the current flow and file.
     */
    public interface ItemActionListener {
        void onTodoCheckedChanged(CompoundButton buttonView, boolean isChecked);

        void onPreviewClicked(View v, BinderFlow flow, BinderFile file);
    }

    private ViewGroup fileInfoLayout;
    private ImageView previewImage;
    private TextView titleText;
    private ImageView playButton;

    private RelativeLayout picContainer;
    private TextView fileInfoText;
    private BrandingSwitch todoSwitch;
    private RelativeLayout todoOptionLayout;

    private TextView todoTitle;
    private ItemActionListener actionListener;

    private View lineLayout;

    /**
     * Read by bind and updateTodoOptionVisibility; changing it through the setter alters no views
     * until one of those runs again.
     */
    private boolean fileInfoVisible = true;

    public FileItemHolder(Context context, View itemView, Listener mActionCallback,
                          View.OnClickListener clickListener) {
        // Convenience constructor with dotEnabled set to false.
        this(context, itemView, mActionCallback, clickListener, false);
    }

    public FileItemHolder(Context context, View itemView, Listener mActionCallback,
                          View.OnClickListener clickListener, boolean dotEnabled) {
        // The base holder receives dotEnabled and its negation as its two flags.
        super(context, itemView, mActionCallback, dotEnabled, !dotEnabled);

        fileInfoLayout = (ViewGroup) itemView.findViewById(R.id.layout_file_info);
        previewImage = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        previewImage.setOnClickListener(this);
        // The preview stays hidden until updatePreview makes it visible during bind.
        previewImage.setVisibility(View.GONE);
        titleText = (TextView) itemView.findViewById(R.id.tv_title);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);

        picContainer = (RelativeLayout) itemView.findViewById(R.id.l_pic_container);
        fileInfoText = (TextView) itemView.findViewById(R.id.tv_file_info);
        todoSwitch = (BrandingSwitch) itemView.findViewById(R.id.btn_todo_switch);
        todoOptionLayout = (RelativeLayout) itemView.findViewById(R.id.layout_todo_option);
        updateTodoOptionVisibility();

        todoTitle = (TextView) itemView.findViewById(R.id.switch_todo_title);

        if (todoSwitch != null) {
            if (todoTitle != null) {
                // The initial title colour reflects the switch's current checked state, because
                // the change listener below fires only on later changes.
                todoTitle.setTextColor(
                        BinderAppManager.getColor2(todoSwitch.isChecked() ? R.color.flow_todo_title_enable :
                                R.color.flow_todo_title_disable));
            }

            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the switch clears the base holder's scrollLocked flag;
                    // returning false leaves the event to the switch, so it still toggles.
                    scrollLocked = false;
                    return false;
                }
            });

            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Android fires this listener for programmatic changes too, so setTodoChecked
                    // also reaches the action listener whenever the state actually changes.
                    if (actionListener != null) {
                        actionListener.onTodoCheckedChanged(buttonView, isChecked);
                    }
                    if (todoTitle != null) {
                        todoTitle.setTextColor(
                                BinderAppManager.getColor2(isChecked ? R.color.flow_todo_title_enable :
                                        R.color.flow_todo_title_disable));
                    }
                }
            });
        }

        lineLayout = itemView.findViewById(R.id.line_layout);
    }

    /**
     * Makes the preview visible with a static file-type icon, hides the play button and clears the
     * container background; with no entity bound it returns without touching any view.
     */
    private void updatePreview(boolean isFile) {
        if (null == entity) {
            return;
        }

        if (previewImage != null) {
            previewImage.setVisibility(View.VISIBLE);
        }

        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }

        BinderFile flowObj = this.entity;

        // Set icon button
        if (flowObj != null) {
            // The icon comes from the file's type, mapped to a drawable by
            // EntityNames.getFileIcon.
            previewImage.setImageResource(EntityNames.getFileIcon(FileTypeUtils.getFileType(flowObj)));
        } else {
            previewImage.setImageResource(R.drawable.file_type_default);
        }

        previewImage.setTag(R.id.glide_image_view_tag, "");

        if (picContainer != null) {
            picContainer.setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onItemStateChanged(int visible) {
        super.onItemStateChanged(visible);
        // Set enable/disable todo option
        updateTodoOptionVisibility();
    }

    /**
     * Hides the to-do option and shows the separator line in its place.
     */
    protected void hideTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(View.GONE);
        }
        if (lineLayout != null) {
            lineLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setFileInfoVisible(boolean fileInfoVisible) {
        this.fileInfoVisible = fileInfoVisible;
    }

    protected void setTodoChecked(boolean isChecked) {
        if (todoSwitch != null) {
            todoSwitch.setChecked(isChecked);
        }
    }

    public void updateTodoOptionVisibility() {
        // Set enable/disable todo option
        if (todoOptionLayout != null) {
            // All three conditions must hold; for example, with file info visible and to-dos
            // allowed but the enable_todo_option flag off, the option is GONE.
            todoOptionLayout
                    .setVisibility(fileInfoVisible && todoAllowed && FeatureFlags.getInstance()
                            .isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void bind(int position) {
        // When the placeholder is hidden, position 0 returns before super.bind, so that row is not
        // rebound at all.
        if (hidePlaceholder && position == 0) {
            return;
        }
        super.bind(position);
        // before its flow loads the card has no file yet
        if (fileInfoVisible && entity != null) {
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.VISIBLE);
            }
            updatePreview(false);

            // The creator is taken from the file's page first, falling back to the original
            // resource's getResource; it may stay null and is passed to showCreatorInfo either
            // way.
            User2 binderCreator = null;
            BinderFile binderFile = this.entity;
            String title = FileUtils.getDisplayName(binderFile);
            // The created time is what gets shown as the item's time next to the creator.
            long updatedTime = binderFile.getCreatedTime();
            Page page = binderFile.getPage();
            if (page != null) {
                binderCreator = page.getCreator();
            }

            if (null == binderCreator) {
                PageResource pageResource = binderFile.getOriginalResource();
                if (pageResource != null) {
                    binderCreator = pageResource.getResource();
                }
            }

            titleText.setText(title);
            // The extension is taken from the raw entity name and upper-cased into the x_file
            // string, so pdf shows as PDF; without an extension the Unknown string is shown, and
            // the label is visible in both cases.
            String extension = FileTypeUtils.getExtension(entity.getName());
            if (!StringUtils.isEmpty(extension)) {
                fileInfoText.setVisibility(View.VISIBLE);
                fileInfoText.setText(context.getString(R.string.x_file, extension.toUpperCase()));
            } else {
                fileInfoText.setVisibility(View.VISIBLE);
                fileInfoText.setText(context.getString(R.string.Unknown));
            }

            showCreatorInfo(binderCreator, updatedTime);
        } else {
            // With file info turned off, or no file bound yet, the whole info block is hidden.
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // A tap on the whole item is reported the same way as a tap on the preview image.
        if (actionListener != null) {
            actionListener.onPreviewClicked(v, flow, entity);
        }
    }

    @Override
    protected boolean isTodoEnabled() {
        // To-dos are enabled only when they are allowed, a flow is bound and that flow is not
        // completed.
        return todoAllowed && flow != null && !flow.isCompleted();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_play_btn) {
            // The play button carries its page and target image view as tags under tag_key_1 and
            // tag_key_2; only a GIF page is played, and then the button is hidden.
            Page page = (Page) view.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) view.getTag(R.id.tag_key_2);
            if (page != null && page.isGif()) {
                FileUtils.playGif(page, imageView);
                view.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_pic_src) {
            if (actionListener != null) {
                actionListener.onPreviewClicked(view, flow, entity);
            }
        } else {
            // Any other view id is left to the base holder's click handling.
            super.onClick(view);
        }

    }
}
