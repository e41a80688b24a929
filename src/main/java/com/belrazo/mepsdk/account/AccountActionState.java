/*
 * Pairs an account with the outcome of an action taken on it; each constructor sets both values
 * once and the getters only read them, so an instance does not change after construction.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;

class AccountActionState {
    /**
     * IDLE is the field's starting value; the other constants name action results.
     */
    public enum AccountActionType {
        IDLE,
        DELETED,
        SWITCHED,
        LOGGEDOUT,
        FAILED }

    private AccountEntity account;

    private AccountActionType state = AccountActionType.IDLE;

    public AccountActionState(AccountEntity entity, AccountActionType actionState) {
        account = entity;
        state = actionState;
    }

    public AccountEntity getAccount() {
        return account;
    }

    public AccountActionType getState() {
        return state;
    }

    public AccountActionState(AccountEntity from, AccountEntity to, AccountActionType actionState) {
        account = from;
        state = actionState;
    }
}
