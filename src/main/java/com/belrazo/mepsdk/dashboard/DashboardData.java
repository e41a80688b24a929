package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.Transaction;

import java.util.List;

/**
 * The dashboard's transaction tiles as TransactionUtils.buildDashboardModel groups them: proposals
 * and the rest, with the user's pending and unread (badge) counts of each.
 */
public class DashboardData {
    public List<Transaction> allTransactions;
    public List<Transaction> proposals;
    public List<Transaction> nonProposals;
    public int proposalPendingCount;
    public int proposalBadgeCount;
    public int nonProposalPendingCount;
    public int nonProposalBadgeCount;
}
