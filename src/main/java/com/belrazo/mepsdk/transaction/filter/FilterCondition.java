package com.belrazo.mepsdk.transaction.filter;

import com.belrazo.binder.model.entity.Transaction;

/**
 * One condition a transaction list can be filtered by.
 */
public interface FilterCondition {
    boolean matches(Transaction transaction);
}
