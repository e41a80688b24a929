/*
 * Holds a domain together with the old and new account relations of a login.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.UserRelation;

public final class LoginState {
    String domain;
    UserRelation oldAccount;
    UserRelation newAccount;
}
