package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.WorkflowTask;

/**
 * What a page viewer shows: the binder, the entity opened first, where the pages come from (a
 * transaction's, to-do's or flow's attachments, a folder's files, or the whole binder), whether
 * only the opened file is shown, and the sort (type 0 name, 1 updated time, 2 display name;
 * -1 none; ordering 0 ascending).
 */
public class PageItem {
    private Board board;
    private EntityBase currentEntity;
    private BinderFolder folder;
    private BinderFlow flow;
    private TodoItem2 todo;
    private WorkflowTask transaction;
    private boolean justShowThisFile;
    private int sortType = -1;
    private int sortOrdering;

    public Board getBoard() {
        return board;
    }

    public void setBoard(Board board) {
        this.board = board;
    }

    public EntityBase getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(EntityBase currentEntity) {
        this.currentEntity = currentEntity;
    }

    public BinderFolder getFolder() {
        return folder;
    }

    public void setFolder(BinderFolder folder) {
        this.folder = folder;
    }

    public BinderFlow getFlow() {
        return flow;
    }

    public void setFlow(BinderFlow flow) {
        this.flow = flow;
    }

    public TodoItem2 getTodo() {
        return todo;
    }

    public void setTodo(TodoItem2 todo) {
        this.todo = todo;
    }

    public WorkflowTask getTransaction() {
        return transaction;
    }

    public void setTransaction(WorkflowTask transaction) {
        this.transaction = transaction;
    }

    public boolean isJustShowThisFile() {
        return justShowThisFile;
    }

    public void setJustShowThisFile(boolean justShowThisFile) {
        this.justShowThisFile = justShowThisFile;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getSortOrdering() {
        return sortOrdering;
    }

    public void setSortOrdering(int sortOrdering) {
        this.sortOrdering = sortOrdering;
    }

    /**
     * The entity whose attachments or files are paged through: the transaction, else the to-do,
     * else the flow, else the folder; null for the whole binder.
     */
    public EntityBase getPageSource() {
        if (transaction != null) {
            return transaction;
        }
        if (todo != null) {
            return todo;
        }
        if (flow != null) {
            return flow;
        }
        return folder;
    }
}
