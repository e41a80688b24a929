/*
 * Returns a new list holding the given members except those with status 100. The input is not
 * modified and must not be null.
 */
package com.belrazo.binder.util;

import com.belrazo.binder.model.entity.Member;

import java.util.ArrayList;
import java.util.List;

public class EntityFilter {
    public static List<Member> filterVisible(List<Member> list) {
        List<Member> filteredMembers = new ArrayList<>();
        for (Member m : list) {
            if (m.getStatus() == 100) {
                continue;
            }
            filteredMembers.add(m);
        }
        return filteredMembers;
    }
}
