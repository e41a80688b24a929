/*
 * Binds one workflow task to a feed row. The row shows its title, subtitle, creator and time,
 * expiry date, rich text or card content, status badge, attachments, step list, progress ring and
 * up to two action buttons for the current user's step. bind runs the bind helpers in turn.
 * bindSteps counts progress from step statuses for card tasks and hands tasks without a card to
 * bindStepsSimple, which counts steps that have action logs instead. Tapping an action either
 * opens the attachments screen first, keeping the step, action and button so repeatAction can
 * replay them, or sets actionInProgress, slides the buttons and passes the action to
 * TransactionProcessor. actionInProgress is shared by the click handlers, the slide's end listener
 * and both step binders, which set or clear it on each redraw.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.ui.util.FileTypeUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.TransactionButton;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FeedItemUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.cards.CardsFactory;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

import java.util.List;
import com.belrazo.binder.ui.util.AppUtils;

public class TransactionViewHolder extends BaseFileItemHolder<WorkflowTask> {
    protected ViewGroup attachmentContainer;
    protected LinearLayout attachmentList;
    protected TextView expiryDateView;

    private final FlexibleRichTextView contentView;
    protected LinearLayout stepContainer;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TransactionStatusView2 statusView;
    protected TextView progressCountView;
    protected TransactionProgressView progressView;

    protected LinearLayout buttonsLayout;
    protected TransactionButton actionButton1;
    protected TransactionButton actionButton2;

    private LinearLayout cardLayout;

    /**
     * Blocks a second tap while an action runs. A direct tap sets it before performAction.
     * bindSteps and bindStepsSimple set it again from the step state on every redraw. The slide's
     * end listener reads it to decide whether the spinner replaces the buttons.
     */
    public boolean actionInProgress = false;

    protected ProcessingView processingView;

    /**
     * Used only by performAction for card-view tasks (view height 200). It stays null until
     * setDetailListener is called.
     */
    private TransactionProcessor.ProcessListener detailListener;

    protected FileItemListener fileItemListener;

    /**
     * These three are saved by openStepDetail and replayed by repeatAction. They hold null until
     * openStepDetail has run at least once.
     */
    private WorkflowTask.TaskStep pendingStep;
    private WorkflowTask.StepAction pendingAction;
    private View pendingView;

    /**
     * Looks up every child view once, so the bind methods only fill them. The listener argument is
     * not kept.
     */
    public TransactionViewHolder(Context context, View itemView, FileItemListener fileItemListener, TransactionViewListener listener) {
        super(context, itemView, fileItemListener);
        this.fileItemListener = fileItemListener;

        attachmentContainer = (ViewGroup) itemView.findViewById(R.id.layout_transaction_attachment);
        attachmentContainer.setOnClickListener(this);
        attachmentList = (LinearLayout) itemView.findViewById(R.id.layout_transaction_attachment_list);
        expiryDateView = (TextView) itemView.findViewById(R.id.tv_expiry_date);

        contentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_transaction_content);
        contentView.setImgClickable(true);
        contentView.setTextColor(BinderAppManager.getColor(R.color.flow_text_color_1));
        contentView.setButtonStyle(201);
        // Text width is the screen width minus 32dp turned into pixels. For example, if dpToPx
        // gives 96 for 32dp, a 1080-pixel-wide screen leaves 984.
        contentView.setContentWidth(AppUtils.getScreenSize(this.context)[0] - UiUtils.dpToPx(context, 32));
        // Only the long-click callback does anything here. It forwards to itemView, so a long
        // press on the rich text acts like a long press on the whole row. The text, link and image
        // callbacks are left empty.
        contentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onTextClick(View view) {

            }

            @Override
            public void onClick(View view) {

            }

            @Override
            public boolean onLongClick(View v) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }

            @Override
            public void onLinkClick(com.belrazo.binder.ui.bbcode.BbcodeNode portal) {

            }

            @Override
            public void onImageClick(ImageView view) {

            }
        });
        // The plain View long-click listener forwards the same way, so long presses that bypass
        // the rich-text callbacks still reach the row.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            }
        });

        stepContainer = (LinearLayout) itemView.findViewById(R.id.step_container);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
        statusView = (TransactionStatusView2) itemView.findViewById(R.id.tran_status);
        progressCountView = (TextView) itemView.findViewById(R.id.progress_count);
        progressView = (TransactionProgressView) itemView.findViewById(R.id.transaction_progress);
        buttonsLayout = (LinearLayout) itemView.findViewById(R.id.layout_buttons);
        actionButton1 = (TransactionButton) itemView.findViewById(R.id.btn_action_1);
        actionButton2 = (TransactionButton) itemView.findViewById(R.id.btn_action_2);
        cardLayout = (LinearLayout) itemView.findViewById(R.id.layout_card);

        processingView = (ProcessingView) itemView.findViewById(R.id.processingView);

        // The row starts hidden and bind makes it visible only once it has a non-null entity.
        itemView.setVisibility(View.GONE);
    }


    /**
     * Adds one row to attachmentList for a ReferencingFile, using only its first reference. Any
     * other entity, or one with no references, adds nothing. The name comes from the BinderFile or
     * Page name and falls back to FileUtils.getDisplayName(page). A file with a page gets a loaded
     * thumbnail, and one without gets an icon chosen by its file type.
     */
    private void addAttachment(final EntityBase obj) {
        String name = null;
        Page page = null;
        EntityBase file = null;
        if (obj != null && obj instanceof ReferencingFile) {
            List<EntityBase> files = ((ReferencingFile) obj).retrieveReferences();
            if (files != null && !files.isEmpty()) {
                file = files.get(0);
            }
        }
        if (file != null) {
            // With a null parent the inflated root's layout_* attributes are not applied, and
            // addView gives the row the LinearLayout's default params instead.
            View attachmentView = LayoutInflater.from(context).inflate(R.layout.mx_item_transaction_attachments, null);
            attachmentList.addView(attachmentView);
            TextView nameView = (TextView) attachmentView.findViewById(R.id.tv_name);
            ImageView thumbnailView = (ImageView) attachmentView.findViewById(R.id.iv_thumbnail);
            // set name and thumbnail
            if ((file instanceof BinderFile)) {
                page = ((BinderFile) file).getPage();
                name = ((BinderFile) file).getName();
            } else if ((file instanceof Page)) {
                page = (Page) file;
                name = page.getName();
            }
            if (TextUtils.isEmpty(name)) {
                name = FileUtils.getDisplayName(page);
            }
            if (!TextUtils.isEmpty(name)) {
                nameView.setText(name);
            } else {
                // An empty name clears the text, so a recycled view never keeps an older
                // attachment's name.
                nameView.setText("");
            }

            if (page != null) {
                ImageLoader.loadThumbnail(page, thumbnailView, R.drawable.ic_file_generic);
            } else {
                int iconID = EntityNames.getFileIcon(FileTypeUtils.getFileType((BinderFile) file));
                thumbnailView.setImageResource(iconID);
            }

            // A final copy of file is needed because the click listener captures it and file is
            // reassigned above.
            final EntityBase clickedFile = file;
            attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileItemListener != null) {
                        fileItemListener.onAttachmentClick(clickedFile);
                    }

                }
            });
        }
    }

    /**
     * Slides the two buttons over 500 ms. The tapped button grows from its width to 2 × (width +
     * 8dp) while the other button slides by width + 8dp. For example, with 8dp = 24px and a 300px
     * button, temp is 324, the button grows to 648, and the other moves +324 when button 1 was
     * tapped or −324 when button 2 was.
     */
    private void animateButtons(final View button) {
        final int margin = UiUtils.dpToPx(BinderAppManager.getContext(), 8);
        // These are the shared-row params: zero width, weight 1, 40dp high and 8dp side margins.
        // They are put back on both buttons when the slide ends.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiUtils.dpToPx(BinderAppManager.getContext(), 40), 1);
        params.setMargins(margin, 0, margin, 0);

        // These fix the tapped button at its current pixel width, so the width animator can grow
        // it from there instead of from the weighted layout.
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(button.getWidth(), UiUtils.dpToPx(BinderAppManager.getContext(), 40));
        params2.setMargins(margin, 0, margin, 0);
        final View movedView;
        int movedViewOperator;
        int temp = button.getWidth() + UiUtils.dpToPx(BinderAppManager.getContext(), 8);
        if (button.getId() == R.id.btn_action_1) {
            actionButton2.setLayoutParams(params);
            actionButton1.setLayoutParams(params2);
            movedView = actionButton2;
            movedViewOperator = temp;
        } else {
            actionButton1.setLayoutParams(params);
            actionButton2.setLayoutParams(params2);
            movedView = actionButton1;
            movedViewOperator = -temp;
        }
        ValueAnimator widthAnimation = ValueAnimator.ofInt(button.getWidth(), temp * 2);
        widthAnimation.setDuration(500);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                button.getLayoutParams().width = value;
                button.requestLayout();
            }
        });

        // translationX moves the other button without a layout pass. Only the tapped button's
        // width is animated through its layout params.
        ObjectAnimator animator = ObjectAnimator.ofFloat(movedView, "translationX", new float[]{0, movedViewOperator});
        animator.setDuration(500).start();
        widthAnimation.start();
        final int finalMovedViewOperator = movedViewOperator;
        widthAnimation.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        super.onAnimationCancel(animator);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // setX sets translationX so that getX() equals the value given.
                        // Subtracting the offset therefore returns the translation to zero before
                        // the weighted params are restored.
                        movedView.setX(movedView.getX() - finalMovedViewOperator);
                        actionButton1.setLayoutParams(params);
                        actionButton2.setLayoutParams(params);
                        // The spinner replaces both buttons until bindSteps redraws the row, unless
                        // a redraw already gave the buttons back (the action failed before the
                        // slide ended).
                        if (actionInProgress) {
                            actionButton2.setVisibility(View.GONE);
                            actionButton1.setVisibility(View.GONE);
                            processingView.setVisibility(View.VISIBLE);
                            processingView.startAnimation();
                        }
                    }

                    @Override
                    public void onAnimationPause(Animator animator) {
                        super.onAnimationPause(animator);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        super.onAnimationRepeat(animator);
                    }

                    @Override
                    public void onAnimationResume(Animator animator) {
                        super.onAnimationResume(animator);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                    }
                });

    }

    private void performAction(View v, WorkflowTask.TaskStep step, WorkflowTask.StepAction action) {
        // The slide starts before the action is handed over, so its end listener can show the
        // spinner if actionInProgress is still set 500 ms later.
        animateButtons(v);
        // The card view (view height 200) goes through processAction with the listener from
        // setDetailListener, which is null until that is called; every other view uses process.
        if (entity.getViewHeight() == 200) {
            TransactionProcessor.getInstance().processAction(entity, step, action, detailListener);
        } else {
            TransactionProcessor.getInstance().process(entity, step, action);
        }
        // The tap is logged after the action has been passed on, whichever processor method was
        // used.
        ActivityLogHelper.logTransactionButtonClicked(entity);
    }

    private void bindNameAndTime() {
        showCreatorInfo(entity.getCreator(), entity.getCreatedTime());
    }

    /**
     * A non-empty card string replaces the rich text with a card view built by CardsFactory. The
     * branding color is set before the view is created. The boolean passed to createDetailView is
     * true only when the task status is 10. removeAllViews keeps rebinding from stacking one card
     * on top of another.
     */
    private void bindContent() {
        String laCode = entity.getCard();
        if (!TextUtils.isEmpty(laCode)) {
            contentView.setVisibility(View.GONE);
            CardsFactory.setBrandingColor(ThemeManager.getInstance().getBrandingColor());
            View cardView = CardsFactory.createDetailView(context, laCode, entity.getStatus() == 10, null);
            cardLayout.removeAllViews();
            cardLayout.addView(cardView);
            cardLayout.setVisibility(View.VISIBLE);
        } else {
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(entity.getContent());
            }
            cardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null subtitle hides the view, so a recycled row does not show the previous
     * task's subtitle.
     */
    private void bindSubtitle() {
        if (TextUtils.isEmpty(entity.getSubtitle())) {
            if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
            return;
        }
        if (subtitleView != null) {
            subtitleView.setText(entity.getSubtitle());
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    private void bindTitle() {
        if (titleView != null) {
            titleView.setText(entity.getTitle());
        }
    }

    /**
     * Replays the action saved by openStepDetail, starting the slide and sending it to the
     * processor. Unlike a direct tap, it neither checks nor sets actionInProgress.
     */
    public void repeatAction() {
        performAction(pendingView, pendingStep, pendingAction);
    }

    /**
     * Saves the step, action and button for repeatAction. It then opens
     * TransactionAttachmentsFragment in MXStackActivity with a Parceler-wrapped copy of the task
     * and the step and action ids. A tap on an action with mandatory reads always comes here
     * instead of running the action.
     */
    public void openStepDetail(View actionButton, WorkflowTask flowTask, WorkflowTask.TaskStep step, WorkflowTask.StepAction action) {
        this.pendingStep = step;
        this.pendingAction = action;
        this.pendingView = actionButton;
        Bundle args = new Bundle();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(entity);
        Parcelable p = Parcels.wrap(transactionVO);
        args.putParcelable("arg_binder_transaction", p);
        args.putString("arg_transaction_step_id", step.getId());
        args.putString("arg_transaction_stepaction_id", action.id);
        UiUtils.startFragment(context, MXStackActivity.class, TransactionAttachmentsFragment.class.getName(), args);
    }

    /**
     * Used for card tasks. A step counts as done once its status is neither 0 nor 10. Buttons
     * appear only when the user's first assigned step is in the pending order group and the task
     * status is 10.
     */
    public void bindSteps() {
        String lacode = entity.getCard();
        if (TextUtils.isEmpty(lacode)) {
            bindStepsSimple();
            return;
        }
        List<WorkflowTask.TaskStep> stepList = entity.getSteps();
        int maxOrder = Integer.MIN_VALUE;
        int orderNum = 0;
        int currentNum = 0;
        boolean processed = false;
        int currentStep = Integer.MIN_VALUE;
        int currentOrderNum = 0;
        int currentPendingIndex = 0;
        int pendingStep = Integer.MIN_VALUE;
        // find the pending step order and the first step assigned to the current user
        for (WorkflowTask.TaskStep taskStep : stepList) {
            orderNum++;
            int status = taskStep.getStatus();
            if (status == 0 || status == 10) {
                // After the first match pendingStep only gets the same value again, so it holds
                // the order of the first step whose status is 0 or 10.
                if (pendingStep == Integer.MIN_VALUE || pendingStep == taskStep.getOrder()) {
                    pendingStep = taskStep.getOrder();
                }
            } else if (status == 30) {
                if (!processed) {
                    processed = true;
                }
            }
            User2 user = taskStep.getAssignee();
            if (user != null && user.isMyself() && currentStep == Integer.MIN_VALUE) {
                currentStep = taskStep.getOrder();
                currentNum = orderNum;
            }
            // Steps with equal consecutive order form one group, and currentOrderNum is the
            // 1-based group number of the current step.
            if (taskStep.getOrder() != maxOrder) {
                maxOrder = taskStep.getOrder();
                currentOrderNum++;
            }
            if (taskStep.getOrder() == pendingStep) {
                currentPendingIndex = currentOrderNum;
            }
        }
        // count the steps that are no longer pending
        int progress = 0;
        for (WorkflowTask.TaskStep taskStep : stepList) {
            if (taskStep.getStatus() != 0 && taskStep.getStatus() != 10) {
                progress++;
            }
        }

        // Status 50 and 40 both show as canceled in red, 30 as done in green, and any other status
        // as in progress.
        int workflowStatus = entity.getStatus();
        TransactionProgressView.Status viewStaus = TransactionProgressView.Status.PROGRESS;
        if (workflowStatus == 50) {
            viewStaus = TransactionProgressView.Status.CANCEL;
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
        } else if (workflowStatus == 40) {
            viewStaus = TransactionProgressView.Status.CANCEL;
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
        } else if (workflowStatus == 30) {
            viewStaus = TransactionProgressView.Status.DONE;
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_approved_border));
        } else {
            viewStaus = TransactionProgressView.Status.PROGRESS;
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_expired_border));
        }

        progressView.setMaxNum(stepList.size());
        progressView.setProgressNum(progress);
        progressView.setStartAngle(-90f);
        progressView.setStatus(viewStaus);
        if (viewStaus == TransactionProgressView.Status.CANCEL) {
            progressCountView.setText(context.getString(R.string.Canceled));
        } else if (viewStaus == TransactionProgressView.Status.DONE) {
            progressCountView.setText(context.getString(R.string.Completed));
        } else {
            // Shows progress out of the total, e.g. 2 out of 3 in the example above. With no
            // pending step, the count shown equals the total, as in 3 out of 3.
            progressCountView.setText(context.getString(R.string.out_of, pendingStep == Integer.MIN_VALUE ? stepList.size() : progress, stepList.size()));
        }
        // buttons
        buttonsLayout.setVisibility(View.GONE);
        // The buttons stay hidden unless the user has a step and the task status is 10. Only
        // status 10 leaves the view in PROGRESS with a 10, so the status checks repeat each other.
        if (currentStep == Integer.MIN_VALUE || viewStaus != TransactionProgressView.Status.PROGRESS || workflowStatus != 10) {
            buttonsLayout.setVisibility(View.GONE);
        } else {
            // currentNum − 1 is the list index of the user's first assigned step. Status 0 shows
            // its buttons, and status 10 shows the spinner and marks the action as running.
            if (pendingStep == currentStep && stepList.get(currentNum - 1).getStatus() == 0) {
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.GONE);
                // This and bindStepsSimple clear actionInProgress, which lets the buttons
                // accept a tap again.
                actionInProgress = false;
                actionButton1.setVisibility(View.VISIBLE);
                actionButton2.setVisibility(View.VISIBLE);
                bindActionButtons(entity, stepList.get(currentNum - 1), workflowStatus == 10);
            } else if (pendingStep == currentStep && stepList.get(currentNum - 1).getStatus() == 10) {
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                processingView.startAnimation();
                actionInProgress = true;
                actionButton1.setVisibility(View.GONE);
                actionButton2.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.GONE);
            }
        }

        // Each step gets an assignee view tagged with its 1-based group number. Steps sharing an
        // order share an index, which FeedItemUtils compares with currentPendingIndex.
        if (stepContainer != null) {
            stepContainer.removeAllViews();
            if (stepList != null) {
                int index = 0;
                maxOrder = Integer.MIN_VALUE;
                for (WorkflowTask.TaskStep taskStep : stepList) {
                    if (taskStep.getOrder() != maxOrder) {
                        maxOrder = taskStep.getOrder();
                        ++index;
                    }
                    FeedItemUtils.addAssigneeView(context, stepContainer, entity, taskStep, pendingStep, index, currentPendingIndex, false);
                }
            }
        }
    }

    /**
     * A date of 0 or less hides the expiry line. Otherwise it shows as a day-and-time phrase from
     * RelativeDateFormatter.
     */
    protected void bindExpiry() {
        long expiryDate = entity.getExpirationDate();
        if (expiryDateView != null) {
            expiryDateView.setVisibility(expiryDate > 0 ? View.VISIBLE : View.GONE);
        }
        if (expiryDate > 0 && expiryDateView != null) {
            expiryDateView.setText(BinderAppManager.getString(R.string.Expiry_Date_, RelativeDateFormatter.formatDayAndTimeWithWord(expiryDate, false)));
        }
    }

    /**
     * Must be called before a card-view action is tapped for the processor to get a listener.
     */
    public void setDetailListener(TransactionProcessor.ProcessListener listener) {
        this.detailListener = listener;
    }

    /**
     * The container shows only for a non-empty list. The list is cleared on every bind so a
     * recycled row drops old attachments, and each entry may add zero or one row through
     * addAttachment.
     */
    public void bindAttachments(List<EntityBase> attachments) {
        if (attachments.size() > 0) {
            attachmentContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentContainer.setVisibility(View.GONE);
        }
        if (attachmentList != null) {
            attachmentList.removeAllViews();
        }
        if (attachments != null && !attachments.isEmpty()) {
            for (EntityBase attachment : attachments) {
                addAttachment(attachment);
            }
        }
    }

    /**
     * Used for tasks without a card. A step counts as done when it has at least one action log.
     * The pending step is the first one with none, and buttons appear when that step's order
     * equals the order of the user's first assigned step and the task status is 10.
     */
    public void bindStepsSimple() {
        List<WorkflowTask.TaskStep> stepList = entity.getSteps();
        int maxOrder = Integer.MIN_VALUE;
        int orderNum = 0;
        int currentNum = 0;
        int currentStep = Integer.MIN_VALUE;
        int myStep = Integer.MIN_VALUE;
        int myIndex = 0;
        int currentIndex = 0;
        int currentOrderNum = 0;
        int currentPendingIndex = 0;
        // Take orders [1,2,2], with a log on the first step only and the user on the third. That
        // gives currentNum = 1, currentStep = 2, myStep = 2 and myIndex = 3. The groups run 1,2,2,
        // so currentPendingIndex ends at 2 and the buttons are bound for stepList.get(2).
        for (WorkflowTask.TaskStep taskStep : stepList) {
            orderNum++;
            List<WorkflowTask.ActionLog> history = taskStep.getActionLogs();
            WorkflowTask.ActionLog selectedAction = null;
            if (!CollectionUtils.isEmpty(history)) {
                selectedAction = history.get(history.size() - 1);
            }
            if (selectedAction != null) {
                currentNum++;
            } else {
                if (currentStep == Integer.MIN_VALUE) {
                    currentStep = taskStep.getOrder();
                    currentPendingIndex = orderNum;
                }
            }
            User2 user = taskStep.getAssignee();
            if (user != null && user.isMyself() && myStep == Integer.MIN_VALUE) {
                myStep = taskStep.getOrder();
                myIndex = orderNum;
            }
            if (taskStep.getOrder() != maxOrder) {
                maxOrder = taskStep.getOrder();
                currentOrderNum++;
            }
            // This runs on the same pass that sets currentStep, so currentPendingIndex ends up as
            // a group number, not the list position set just above. Later steps in the same order
            // group move it to their group number, which is the same.
            if (taskStep.getOrder() == currentStep) {
                currentPendingIndex = currentOrderNum;
            }
        }

        progressView.setMaxNum(stepList.size());
        progressView.setProgressNum(currentNum);
        progressView.setStartAngle(-90f);
        // Only status 50 counts as canceled here. Otherwise the ring is DONE when every step has a
        // log, and the text reads e.g. 1 out of 3.
        if (entity.getStatus() == 50) {
            progressView.setStatus(TransactionProgressView.Status.CANCEL);
            progressCountView.setText(context.getString(R.string.Canceled));
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
        } else {
            if (currentNum == stepList.size()) {
                progressView.setStatus(TransactionProgressView.Status.DONE);
            } else {
                progressView.setStatus(TransactionProgressView.Status.PROGRESS);
            }
            progressCountView.setText(context.getString(R.string.out_of, currentNum, stepList.size()));
            progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_expired_border));
        }
        // buttons
        if (currentStep != Integer.MIN_VALUE && currentStep == myStep &&  entity.getStatus() == 10) {
            buttonsLayout.setVisibility(View.VISIBLE);
            bindActionButtons(entity, stepList.get(myIndex - 1), entity.getStatus() == 10);
            // As bindSteps does: the spinner while the step's action is being processed, else the
            // buttons, which take a tap again.
            actionInProgress = TransactionProcessor.getInstance().isProcessing(entity, stepList.get(myIndex - 1));
            processingView.setVisibility(actionInProgress ? View.VISIBLE : View.GONE);
            if (actionInProgress) {
                actionButton1.setVisibility(View.GONE);
                actionButton2.setVisibility(View.GONE);
            }
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }

        if (stepContainer != null) {
            stepContainer.removeAllViews();
            if (stepList != null) {
                maxOrder = Integer.MIN_VALUE;
                for (WorkflowTask.TaskStep taskStep : stepList) {
                    if (taskStep.getOrder() != maxOrder) {
                        maxOrder = taskStep.getOrder();
                        currentIndex++;
                    }
                    // The last argument is true here and false in bindSteps. The pending order
                    // passed is the first step without a log.
                    FeedItemUtils.addAssigneeView(context, stepContainer, entity, taskStep, currentStep, currentIndex, currentPendingIndex, true);
                }
            }
        }

    }

    /**
     * The first action goes to button 1 and the second to button 2. Any further actions get no
     * button, and both buttons are enabled only when bindAction is true. Both click handlers check
     * the task's status when tapped, not when bound. Status 50 shows the expired alert, and
     * mandatory reads open the detail screen. Otherwise the handler runs the action unless one is
     * already in progress.
     */
    public void bindActionButtons(final WorkflowTask a, final WorkflowTask.TaskStep b, boolean bindAction) {
        final List<WorkflowTask.StepAction> actions = b.getActions();
        if (actionButton1 != null) {
            if (CollectionUtils.isEmpty(actions)) {
                actionButton1.setVisibility(View.GONE);
            } else {
                actionButton1.setVisibility(View.VISIBLE);
                final WorkflowTask.StepAction c = actions.get(0);
                actionButton1.setUIStyle(c.style);
                actionButton1.setText(c.text);
                // The action is kept as the view's tag as well as in the listener.
                actionButton1.setTag(c);
                actionButton1.setEnabled(bindAction);
                actionButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (a.getStatus() == 50) {
                            FeedItemUtils.showTransactionExpiredAlert(context);
                            return;
                        }
                        List<WorkflowTask.MandatoryRead> reads = a.getMandatoryReadAttachments(b, c);
                        if (reads != null && !reads.isEmpty()) {
                            openStepDetail(actionButton1, a, b, c);
                        } else {
                            if (actionInProgress) {
                                return;
                            }
                            actionInProgress = true;
                            performAction(actionButton1, b, c);
                        }
                    }
                });
            }
        }

        if (actionButton2 != null) {
            // A null list or one with fewer than two actions hides the second button.
            if (actions != null && actions.size() >= 2) {
                actionButton2.setVisibility(View.VISIBLE);
                final WorkflowTask.StepAction c = actions.get(1);
                actionButton2.setUIStyle(c.style);
                actionButton2.setText(c.text);
                actionButton2.setTag(c);
                actionButton2.setEnabled(bindAction);
                actionButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (a.getStatus() == 50) {
                            FeedItemUtils.showTransactionExpiredAlert(context);
                            return;
                        }
                        List<WorkflowTask.MandatoryRead> reads = a.getMandatoryReadAttachments(b, c);
                        if (reads != null && !reads.isEmpty()) {
                            openStepDetail(actionButton2, a, b, c);
                        } else {
                            if (actionInProgress) {
                                return;
                            }
                            actionInProgress = true;
                            performAction(actionButton2, b, c);
                        }
                    }
                });
            } else {
                actionButton2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Status 50 always shows the canceled badge. Otherwise the badge shows only when the task has
     * a display status with non-empty text.
     */
    protected void bindStatus() {
        if (entity != null) {
            if (entity.getStatus() == 50) {
                statusView.setVisibility(View.VISIBLE);
                statusView.showCanceled();
            } else {
                WorkflowTask.DisplayStatus displayStatus = entity.getDisplayStatus();
                if (displayStatus != null) {
                    if (TextUtils.isEmpty(displayStatus.text)) {
                        statusView.setVisibility(View.GONE);
                    } else {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setStatus(displayStatus);
                    }
                } else {
                    statusView.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void bind(int pos) {
        super.bind(pos);
        // With a null entity nothing is bound and the row's visibility is left as it was. The
        // helpers run in a fixed order, and bindSteps comes last because it shows or hides the
        // buttons and spinner.
        if (entity != null) {
            final ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(entity.getObjectId(), "ChatController");
            itemView.setVisibility(View.VISIBLE);
            bindNameAndTime();
            bindExpiry();
            bindTitle();
            bindSubtitle();
            bindContent();
            bindStatus();
            bindSteps();
        }
    }

    @Override
    public void onClick(View v) {
        // The constructor registered the attachment container with this handler. Its clicks go to
        // onTransactionAttachmentsClick, and every other view id is passed to the base holder.
        if (v.getId() == R.id.layout_transaction_attachment) {
            if (fileItemListener != null) {
                fileItemListener.onTransactionAttachmentsClick();
            }
        } else {
            super.onClick(v);
        }
    }

    public interface TransactionViewListener {

    }
}
