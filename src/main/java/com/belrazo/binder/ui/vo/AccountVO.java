/*
 * Converts between AccountEntity and the parcelable AccountVO. It copies the entity's object id
 * and id into the fields inherited from EntityVO.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.AccountEntity;

public class AccountVO extends EntityVO {
    public static final String NAME = "AccountVO";

    public static AccountVO fromAccount(AccountEntity account) {
        AccountVO accountVO = new AccountVO();
        accountVO.copyFrom(account);
        return accountVO;
    }

    public void copyFrom(AccountEntity account) {
        setObjectId(account.getObjectId());
        setItemId(account.getId());
    }

    /**
     * Builds the entity from the object id alone; the item id is not passed along.
     */
    public AccountEntity toAccount() {
        AccountEntity account = new AccountEntity(getObjectId());
        return account;
    }
}
