/*
 * ANDs its FilterConditions, checking them in list order and stopping at the first that fails; an
 * empty list matches every transaction.
 */
package com.belrazo.mepsdk.transaction.filter;

import com.belrazo.binder.model.entity.Transaction;

import java.util.List;

/**
 * Keeps the transactions that meet every one of its conditions.
 */
public class TransactionFilter {
    private final List<FilterCondition> conditions;

    public TransactionFilter(List<FilterCondition> conditions) {
        this.conditions = conditions;
    }

    public boolean matches(Transaction transaction) {
        for (FilterCondition condition : conditions) {
            if (!condition.matches(transaction)) {
                return false;
            }
        }
        return true;
    }
}
