/*
 * Sorts transactions into completed, started proposals (type 10) and everything else, filters
 * them, finds the user's current step, and opens a transaction's detail screen.
 * buildDashboardModel and splitTransactionsByState apply the same three-way test, so a transaction
 * falls into the same group in both.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.dashboard.DashboardData;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;
import com.belrazo.mepsdk.transaction.filter.FilterCondition;
import com.belrazo.mepsdk.transaction.filter.TransactionFilter;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TransactionUtils {

    /**
     * Counts are kept per group. For each non-completed proposal or other transaction, the pending
     * count rises by one when it is the user's turn, and the badge count rises by its unread
     * count. For example, two proposals with 3 and 0 unread, one of them my turn, give
     * proposalBadgeCount 3 and proposalPendingCount 1. Completed transactions feed no count.
     */
    public static DashboardData buildDashboardModel(Collection<Transaction> transList) {
        DashboardData model = new DashboardData();

        List<Transaction> proposalTransList = new ArrayList<>();
        List<Transaction> nonProposalTransList = new ArrayList<>();
        List<Transaction> doneTransList = new ArrayList<>();
        List<Transaction> pendingList = new ArrayList<>();

        for(Transaction tran : transList) {
            if(tran.isCompleted()) { // DONE
                doneTransList.add(tran);
            } else if(tran.isStarted() && tran.getType() == 10) { // PROPOSAL
                proposalTransList.add(tran);
                if(tran.isMyTurn() && !tran.isCompleted()) {
                    model.proposalPendingCount += 1;
                }
                model.proposalBadgeCount += tran.getUnreadCount();
            } else { // NON-PROPOSAL
                nonProposalTransList.add(tran);
                if(tran.isMyTurn() && !tran.isCompleted()) {
                    model.nonProposalPendingCount += 1;
                }
                model.nonProposalBadgeCount += tran.getUnreadCount();
            }

            if(tran.isMyTurn() && !tran.isCompleted()) { // My pending
                pendingList.add(tran);
            }
        }
        // allTransactions is a fresh list, so later adds or removals on the given collection don't
        // reach the model.
        model.allTransactions = new ArrayList<>(transList);
        model.proposals = proposalTransList;
        model.nonProposals = nonProposalTransList;

        return model;
    }

    /**
     * Appends into the caller's collections without clearing them. A transaction that is started
     * but not type 10 counts as non-proposal.
     */
    static public void splitTransactionsByState(Collection<Transaction> allList, Collection<Transaction> proposallList, Collection<Transaction> nonProposalList, Collection<Transaction> completedList) {
        for (Transaction transaction : allList) {
            if (transaction.isCompleted()) {
                completedList.add(transaction);
            } else if (transaction.isStarted() && transaction.getType() == 10) {
                // PROPOSAL
                proposallList.add(transaction);
            } else {
                nonProposalList.add(transaction);
            }
        }
    }

    /**
     * Removes non-matching items in place through the iterator, so the list must support removal.
     * A null or empty condition list leaves it untouched.
     */
    static public void filterTransactions(Collection<Transaction> list, List<FilterCondition> filter) {
        if(filter != null && filter.size() > 0) {
            TransactionFilter filterEx = new TransactionFilter(filter);
            Iterator<Transaction> it = list.iterator();
            while(it.hasNext()) {
                Transaction tx = it.next();
                if(!filterEx.matches(tx)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Only type 10 transactions are searched. Completed steps are skipped, as are optional steps
     * when the status is 100. The first remaining step fixes the active sequence, and a step with
     * a higher sequence ends the search with null. For steps with sequence 1 done, 2 assigned to
     * someone else and 2 assigned to me, the second 2 is returned; if mine were 3, the result
     * would be null.
     */
    public static final WorkflowTask.TaskStep findMyPendingItem(Transaction transaction) {
        Integer highestSequence = null;
        if (transaction.getType() == 10) {
            for(WorkflowTask.TaskStep item : transaction.getSteps()) {
                if(transaction.getStatus() == 100 && item.isOptional()) {
                    continue;
                }
                if(item.isCompleted()) {
                    continue;
                }
                int sequence = (int) item.getSequence();
                if(highestSequence == null) {
                    highestSequence = sequence;
                } else if(sequence > highestSequence) {
                    return null;
                }

                User2 assignee = item.getAssignee();
                if(assignee != null && assignee.isMyself()){
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Copies the transaction into a BinderTransactionVO and passes it, wrapped by Parceler under
     * the key BinderTransactionVO, to TransactionDetailFragment, started in the activity class the
     * navigator returns for 8.
     */
    public static void openTransactionDetail(Context ctx, Transaction transaction) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        UiUtils.startFragment(ctx, ActivityNavigator.getActivityClass(8), TransactionDetailFragment.class.getName(), args, TransactionDetailFragment.TAG);
    }
}
