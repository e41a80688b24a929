/*
 * Finishes a meet start once its id is known. It sorts the chosen contacts into team ids, user
 * ids, unique ids, emails and phone numbers and sends one invite. When a topic is set it asks for
 * the meet to be queried, and then it tells the screen the meet is created and closes it. The
 * invite and topic steps continue in InviteCompletionCallback and MeetUpdateCallback, which reach
 * the presenter through this object.
 */
package com.belrazo.mepsdk.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.ArrayList;
import java.util.List;

class InviteCallback implements LiveMeetManager.JoinResultCallback {
    /**
     * Raw list of ContactInfo; null entries are skipped.
     */
    final List contacts;
    final String topic;
    final boolean meetAllowed;
    final CallNowPresenterImpl presenter;

    InviteCallback(CallNowPresenterImpl presenter, List contacts, String topic, boolean meetAllowed) {
        this.presenter = presenter;
        this.contacts = contacts;
        this.topic = topic;
        this.meetAllowed = meetAllowed;
    }

    @Override
    public void onMeetIdReady(String meetId) {
        List contactInfoList = contacts;
        if (contactInfoList != null && contactInfoList.size() > 0) {
            List<String> emails = new ArrayList<>();
            List<String> phoneNumbers = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> teamIds = new ArrayList<>();
            List<String> uniqueIdList = new ArrayList<>();
            // Each contact lands in at most one list.
            for (ContactInfo contactInfo : (List<ContactInfo>) contactInfoList) {
                if (contactInfo == null) {
                    continue;
                }
                Object contact = contactInfo.getContact();
                if (contact instanceof Team) {
                    Team member = (Team) contact;
                    teamIds.add(member.getTeamId());
                } else if (contact instanceof Member && ((Member) contact).isTeam()) {
                    Team team = ((Member) contact).getTeam();
                    if (team != null) {
                        teamIds.add(team.getTeamId());
                    }
                } else {
                    String contactEmail = contactInfo.getEmail();
                    String phoneNum = contactInfo.getPhoneNumber();
                    // Preference is user id, unique id, email, then phone, and a contact with none
                    // of these is left out; for example, a contact with both an email and a phone
                    // is invited by email only.
                    String userId = contactInfo.getTeamId2();
                    String uniqueId = contactInfo.getUniqueId();
                    if (!TextUtils.isEmpty(userId)) {
                        userIds.add(userId);
                    } else if (!TextUtils.isEmpty(uniqueId)) {
                        uniqueIdList.add(uniqueId);
                    } else if (!TextUtils.isEmpty(contactEmail)) {
                        emails.add(contactEmail);
                    } else if (!TextUtils.isEmpty(phoneNum)) {
                        phoneNumbers.add(phoneNum);
                    }
                }
            }
            InviteesVO inviteesVO = new InviteesVO();
            inviteesVO.setEmails(emails);
            inviteesVO.setPhoneNumbers(phoneNumbers);
            inviteesVO.setUserIds(userIds);
            inviteesVO.setTeamIds(teamIds);
            inviteesVO.setUniqueIds(uniqueIdList);
            LiveMeetManager.getInstance().inviteFromVo(inviteesVO, null, new InviteCompletionCallback(this));
        } else if (presenter.view != null) {
            presenter.view.hideProgress();
        }
        if (!TextUtils.isEmpty(topic)) {
            new BinderInteractorImpl().queryMeet(meetId, new MeetUpdateCallback(this));
        }
        // The screen is told and closed at once, without waiting for the invite or topic steps,
        // which keep running and hide progress when they end.
        if (presenter.view != null) {
            presenter.view.onMeetCreated();
            presenter.view.onClose();
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        // Code 409 leaves progress as it is; any other code dismisses the global HUD and the
        // view's progress.
        if (errorCode != 409) {
            ProgressHud.dismiss();
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }
    }

}
