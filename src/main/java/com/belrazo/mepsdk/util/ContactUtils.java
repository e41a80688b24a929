/*
 * Sorts picked contacts into four invitee lists for a conversation, one list per kind of address,
 * and packs them into one InviteesVO. Each contact lands in at most one list by a fixed
 * precedence, and a contact with nothing usable is dropped.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns picked contacts into the invitees of a conversation.
 */
public class ContactUtils {

    /**
     * Users of the system by user id, teams by team id, anyone else by email, else by phone number.
     */
    public static InviteesVO toMemberList(List<ContactInfo> contacts) {
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();
        // A null list gives an InviteesVO whose four lists are all empty, not null.
        if (contacts != null) {
            for (ContactInfo contact : contacts) {
                String teamOrUserId = contact.getTeamId2();
                // The first matching branch wins: a User2 with user id u1 and team id t1 goes only
                // into userIds. Duplicates are kept as given.
                if (contact.getContact() instanceof User2 && !TextUtils.isEmpty(((User2) contact.getContact()).getUserId())) {
                    userIds.add(((User2) contact.getContact()).getUserId());
                } else if (!TextUtils.isEmpty(teamOrUserId)) {
                    teamIds.add(teamOrUserId);
                } else if (!TextUtils.isEmpty(contact.getEmail())) {
                    emails.add(contact.getEmail());
                } else if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                    phoneNumbers.add(contact.getPhoneNumber());
                }
            }
        }
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(userIds);
        invitees.setTeamIds(teamIds);
        invitees.setEmails(emails);
        invitees.setPhoneNumbers(phoneNumbers);
        return invitees;
    }
}
