/*
 * Shows a to-do's activities and comments in a list and lets the user add comments with @-mentions
 * and edit or delete their own recent ones. onCreate builds the presenter and gives it the to-do.
 * onViewCreated wires the list, input and send button, then attaches itself as the presenter's
 * view, which starts the load. onDestroy detaches and releases the presenter. The presenter calls
 * back into showActivities for the list and showComments for mention candidates. A long press on a
 * comment row opens a menu whose edit and delete choices go back through the presenter.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.todo.detail.TodoDetailBaseFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsFragment extends
        TodoDetailBaseFragment<CommentPresenter> implements
        ActionBarProvider, View.OnClickListener, CommentView, View.OnLongClickListener {
    private final static String TAG = CommentsFragment.class.getSimpleName();

    private ListView listView;
    private ActivityAdapter adapter;
    /**
     * Supplies mention suggestions to commentInput. It is filled by showComments and filtered as
     * the user types after a mention starts.
     */
    private MentionListAdapter mentionAdapter;
    private EmojiconAutoMentionedTextView commentInput;
    private View sendCommentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mentionAdapter = new MentionListAdapter<Member>(getActivity(), new ArrayList<Member>());

        presenter = new CommentPresenterImpl();
        presenter.setTodo(todo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_task_comments, container, false);

        return mRootView;
    }

    /**
     * A comment is editable only by its author, and only for thirty minutes (1,800,000 ms) after
     * creation. This is the same window ActivityAdapter uses to make a comment row long-clickable.
     * Null gives false.
     */
    private boolean isEditable(PostEntity entity) {
        if (entity == null) {
            return false;
        }
        return TextUtils.equals(entity.getActor().getUserId(), SessionManager.getInstance().getUserId())
                && System.currentTimeMillis() - entity.getCreatedTime() <= 30 * 60 * 1000;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
        List<Feed> activities = new ArrayList<>();
        // The adapter starts empty, and its listener is this fragment, whose onLongClick builds
        // the comment menu.
        adapter = new ActivityAdapter(activities, getActivity(), this);
        listView.setAdapter(adapter);

        Button sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        commentInput = (EmojiconAutoMentionedTextView) view.findViewById(R.id.edt_send_comment);
        commentInput.setAdapter(mentionAdapter);
        commentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionStart() {
                if (mentionAdapter != null) {
                    MemberListHelper.syncMembersToServer(mentionAdapter);
                }
            }

            @Override
            public void onMentionTextChanged(CharSequence query) {
                if (mentionAdapter != null) {
                    // Each change to the text after the mention trigger narrows the suggestions.
                    mentionAdapter.filter(query.toString());
                }
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendButton != null) {
                    // The send button is hidden while the input is empty and shown once it has
                    // text. Its state before the first edit comes from the layout.
                    sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendCommentLayout = view.findViewById(R.id.layout_send_comment);
        // canWrite, inherited from the base fragment, hides the whole input row when false.
        sendCommentLayout.setVisibility(canWrite ? View.VISIBLE : View.GONE);

        // Attached last, because the load it starts can call showActivities and showComments,
        // which need adapter and mentionAdapter to exist.
        presenter.attachView(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Orientation stays locked only while the fragment is resumed; onPause releases it.
        AppUtils.lockOrientation(true, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.lockOrientation(false, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The openKeyboard argument, read by shouldOpenKeyboard, focuses the input and switches
        // the window to resize mode.
        if (shouldOpenKeyboard()) {
            commentInput.requestFocus();
            AppUtils.setAdjustResizeInput(getActivity());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isInActionMode) {
        return new ActionBarConfig() {
            @Override
            public void apply(ActionBarView view) {
                view.reset();
                view.setLeftText(R.string.Close);
                view.setTitle(R.string.Activities);
                view.setRightButtonText(R.string.ToDo_Info);
            }

            public void configure(ActionBarView view) {
                apply(view);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            UiUtils.hideKeyboard(getActivity());
            // Opens the activity class that ActivityNavigator returns for 18, forwarding this
            // fragment's arguments unchanged after hiding the keyboard.
            startActivity(new Intent(getActivity(), ActivityNavigator.getActivityClass(18)).putExtras(getArguments()));
        } else if (id == R.id.btn_left_text) {
            UiUtils.finishActivity(getActivity());
        }

    }

    private boolean shouldOpenKeyboard() {
        if (getArguments() == null) {
            return false;
        }
        // Missing arguments or a missing key both mean no keyboard.
        return getArguments().getBoolean("openKeyboard", false);
    }

    private void sendComment() {
        if (commentInput == null) {
            return;
        }
        String text = commentInput.getText().toString();
        // Empty input or a missing to-do sends nothing; whitespace-only text is still sent.
        if (text.isEmpty() || todo == null) {
            return;
        }

        presenter.createComment(text);

        // The input is cleared right after the request, without waiting for its callback.
        commentInput.setText("");

        AppUtils.hideKeyboard(commentInput.getContext(), commentInput);
    }


    @Override
    public void showActivities(List<Feed> activities) {
        // The adapter copies and sorts the list, so the presenter's list is not reordered.
        this.adapter.setActivities(activities);
    }

    @Override
    public void showComments(List<Member> members) {
        if (mentionAdapter == null) {
            return;
        }
        // The suggestions are rebuilt from scratch on each call.
        mentionAdapter.setLoading(false);
        mentionAdapter.clear();
        if (members != null) {
            Iterator<Member> it = members.iterator();
            // Null entries are removed from the caller's list as it is walked. A team is added
            // itself, followed by each of its members except the current user. Other members are
            // added unless they are the current user. For [T{a, me}, b, null, me] the suggestions
            // become T, a, b.
            while (it.hasNext()) {
                Member m = it.next();
                if (m == null) {
                    it.remove();
                }
                if (m != null && m.isTeam()) {
                    mentionAdapter.add(m);
                    Team team = m.getTeam();
                    if (team != null) {
                        List<OrgMember2> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            for (OrgMember2 om : teamMembers) {
                                if (om != null && !om.isMyself()) {
                                    mentionAdapter.add(om);
                                }
                            }
                        }
                    }
                } else if (m != null && !m.isMyself()) {
                    mentionAdapter.add(m);
                }
            }
        }
        mentionAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View v) {
        // The comment is read from the tag that bindComment set on the row's container. Both menu
        // items depend on the same isEditable test, so a non-editable comment gets no items, and
        // the long press is reported as handled either way.
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        final PostEntity comment = (PostEntity) v.getTag();
        if (isEditable(comment)) {
            popupMenu.getMenu().add(0, 1, 0, R.string.Edit);
        }
        if (isEditable(comment)) {
            popupMenu.getMenu().add(0, 2, 0, R.string.Delete);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Item id 1 is Edit and 2 is Delete, as added above.
                if (menuItem.getItemId() == 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
                    alertDialog.setTitle(R.string.Edit);

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_with_edit, null);
                    final EditText text = (EditText) dialogView.findViewById(R.id.editText);
                    text.setText(comment.getText());
                    alertDialog.setView(dialogView);
                    alertDialog.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.hideKeyboard(getActivity(), text);
                            // Done sends whatever the field holds, unchanged or empty, to
                            // updateComment.
                            String newText = text.getText().toString();
                            if (presenter != null) {
                                presenter.updateComment(comment, newText);
                            }
                        }
                    });

                    alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.hideKeyboard(getActivity(), text);
                        }
                    });

                    Dialog dialog = alertDialog.create();
                    // Requests the soft keyboard as soon as the dialog window appears.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                } else if (menuItem.getItemId() == 2) {
                    if (presenter != null) {
                        // Delete goes straight to the presenter with no confirmation step.
                        presenter.deleteComment(comment);
                    }
                }
                return true;
            }
        });
        popupMenu.show();
        return true;
    }
}
