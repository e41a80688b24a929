package com.belrazo.core;

import com.belrazo.binder.model.entity.User2;

import java.util.List;

/**
 * The types through which OrgMemberCache answers its pages of org members.
 */
public final class OrgMemberManager {
    private OrgMemberManager() {
    }

    /**
     * A page of members; hasMore and nextSequence tell where the next page starts.
     */
    public interface Callback {
        void onSuccess(List<User2> members, boolean hasMore, long nextSequence);

        void onFailure(int code, String error);
    }

    /**
     * Selects the members a caller wants.
     */
    public interface Filter {
        boolean accept(User2 user);
    }
}
