/*
 * Hosts the attachment list of a flow or a to-do, connecting an AttachmentAdapter to a presenter
 * that loads and deletes attachments. The base object is rebuilt from the fragment arguments
 * whenever it is needed: a parceled flow under arg_base_object or a parceled to-do under arg_todo.
 * onCreate initializes the presenter, and onViewCreated builds the adapter and then attaches the
 * view, which starts the first load. Deleting goes from a long-press Delete item to a confirmation
 * dialog, then onClickPositive, then removal from the adapter and a presenter delete.
 */
package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.List;

public class AttachmentsFragment extends BasePresenterFragment<AttachmentsPresenter> implements
        AttachmentsView,
        View.OnClickListener,
        ActionBarProvider {
    public static final String TAG = AttachmentsFragment.class.getSimpleName();
    private ContextMenuRecyclerView recyclerView;
    private AttachmentAdapter adapter;
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Set as a side effect of getBaseObject, which onCreate calls first. It decides which wrapper
     * type onClickPositive builds for deletion.
     */
    private boolean isTodo = false;

    private void onAddAttachment() {
    }

    /**
     * The row is removed before the presenter deletes. Without an adapter, before onViewCreated,
     * neither step happens.
     */
    private void removeAttachment(EntityBase entity) {
        AttachmentAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.removeAttachment(entity);
            if (presenter != null) {
                presenter.deleteAttachment(entity);
            }
        }
    }

    /**
     * arg_base_object is checked before arg_todo. With neither key it returns null and leaves
     * isTodo unchanged. Each call unwraps and converts the parcel again.
     */
    private TodoItem getBaseObject() {
        if (super.getArguments() == null) {
            return null;
        }

        TodoItem baseObject = null;
        if (super.getArguments().containsKey("arg_base_object")) {
            BinderFlowVO flowVO =
                    (BinderFlowVO) Parcels.unwrap(super.getArguments().getParcelable("arg_base_object"));
            if (flowVO != null) {
                baseObject = flowVO.toBinderFlow();
            }
            // isTodo is set even when the parcel unwraps to null.
            isTodo = false;
        } else if (super.getArguments().containsKey("arg_todo")) {
            BinderTodoVO todoVO =
                    (BinderTodoVO) Parcels.unwrap(super.getArguments().getParcelable("arg_todo"));
            if (todoVO != null) {
                baseObject = todoVO.toBinderTodo();
            }
            isTodo = true;
        }
        return baseObject;
    }

    @Override
    public void setData(List<EntityBase> data) {
        // Data that arrives before onViewCreated has built the adapter is dropped.
        if (this.adapter != null) {
            this.adapter.setData(data);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isShowing) {
        // Shows the left button, hides the right one and sets the Attachments title. configure
        // only delegates to apply.
        return new ActionBarConfig() {

            @Override
            public void apply(ActionBarView actionBar) {
                actionBar.showLeftButton(0);
                actionBar.hideRightButton();
                actionBar.setTitle(getString(R.string.Attachments));
            }

            public void configure(ActionBarView actionBar) {
                apply(actionBar);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The right image button goes to onAddAttachment and the left text button closes the
        // screen; other ids are ignored.
        if (id == R.id.btn_right_image) {
            onAddAttachment();
        } else if (R.id.btn_left_text == id) {
            onClose();
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Only the delete confirmation is handled; its tag is the one showDeleteConfirmation
        // passes to showDialog.
        if ("delete_flow_attachment_dlg".equals(dialog.getTag())) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String boardId = args.getString("objectId");
                String entityId = args.getString("itemId");
                // The entity is rebuilt from the ids saved in the dialog. Its type follows isTodo
                // so the presenter routes it to the matching interactor: ReferencingFile for
                // to-dos, FileReferences for flows.
                if (isTodo) {
                    ReferencingFile entity = new ReferencingFile();
                    entity.setObjectId(boardId);
                    entity.setId(entityId);
                    removeAttachment(entity);
                } else {
                    FileReferences entity = new FileReferences();
                    entity.setObjectId(boardId);
                    entity.setId(entityId);
                    removeAttachment(entity);
                }
            }
        }
    }

    protected void onClose() {
        getActivity().onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 256 is the id onCreateContextMenu gives the Delete item. Every selection returns true,
        // including ones with other ids.
        if (item.getItemId() == 256) {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            EntityBase entity = null;
            if (adapter != null) {
                // An out-of-range position gives null here, and showDeleteConfirmation then shows
                // nothing.
                entity = adapter.getAttachment(info.position);
                showDeleteConfirmation(entity);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created and initialized before onViewCreated attaches the view, so the interactor and
        // bus registration exist before the first fetch.
        presenter = new AttachmentsPresenter();
        presenter.initialize(getBaseObject());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Delete is offered only when ConversationUtils.isRelationBlocked returns true for a board
        // with this binder id and the base object is not completed.
        TodoItem baseObject = getBaseObject();
        Board board = new Board();
        board.setObjectId(baseObject.getBinderId());

        if (ConversationUtils.isRelationBlocked(board) && !baseObject.isCompleted()) {
            menu.add(0, 256, 0, R.string.Delete);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo_attachments, container, false);
    }

    @Override
    public void onDestroyView() {
        // Undoes the observer and context-menu registrations made in onViewCreated.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this.dataObserver);
        }
        super.unregisterForContextMenu(this.recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (ContextMenuRecyclerView) view.findViewById(R.id.recyclerView);
        super.registerForContextMenu(this.recyclerView);
        // The adapter gets the base object from its own getBaseObject call, not from the
        // presenter.
        this.adapter = new AttachmentAdapter(getBaseObject());
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
            }
        };
        this.adapter.registerAdapterDataObserver(this.dataObserver);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.setAdapter(AttachmentsFragment.this.adapter);

        // attachView starts the presenter's first fetch, so the adapter has to be set on the list
        // first for setData to have somewhere to go.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    protected void showDeleteConfirmation(EntityBase entity) {
        // A null entity, for example from an out-of-range menu position, shows no dialog.
        if (entity != null) {
            CommonDialog.AlertDialogBuilder builder =
                    new CommonDialog.AlertDialogBuilder(getActivity());
            builder.setMessage(
                    BinderAppManager.getLocalizedString(R.string.Are_you_sure_to_remove_this_attachment));
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);

            // Only the object id and id travel with the dialog, and onClickPositive rebuilds the
            // entity from them.
            Bundle bundle = new Bundle();
            bundle.putString("objectId", entity.getObjectId());
            bundle.putString("itemId", entity.getId());
            builder.setArguments(bundle);

            showDialog(builder.create(), "delete_flow_attachment_dlg");
        }
    }
}
