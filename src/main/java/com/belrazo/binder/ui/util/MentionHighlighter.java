/*
 * Colours mentions of the current user in a SpannableStringBuilder, changing that builder in
 * place. Three search passes collect start and end offsets for "@" plus the user's full name, "@"
 * plus the first name, and "@" plus each of the user's team names. Each range then gets a
 * background span in the theme colour and a white foreground span. createHighlightedMentions wraps
 * any CharSequence in a new builder and applies the same steps.
 */
package com.belrazo.binder.ui.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Highlight mention tokens in mix string
 */
public class MentionHighlighter {

    /**
    * Highlights mentions of the current user's name, first name and teams.
    */
    public static SpannableStringBuilder highlightMentions(SpannableStringBuilder builder) {
        // Parallel lists: index i of both holds one match range, and count is their shared size.
        ArrayList<Integer> startMentionList =new ArrayList<>();
        ArrayList<Integer> endMentionList =new ArrayList<>();
        int mentionLen = 0;
        int startIndex = 0;
        int endIndex =0;
        String tmpString = builder.toString();
        OrgMember org = SessionManager.getInstance().getCurrentUser();

        int count = 0;
        int preMentionLen = 0;
        String userName = "@" + org.getName();
        mentionLen = userName.length();
        // Each loop finds the first match in the text not yet searched, then cuts the text off
        // after that match. preMentionLen adds up the cut length so offsets point into the full
        // text. For "@Al hi @Al": the first match gives 0–3, leaving " hi @Al" with offset 3; the
        // next match, found at 4, gives 7–10.
        do {
            startIndex = tmpString.indexOf(userName);
            if (startIndex < 0) {
                break;
            }

            startIndex = startIndex + preMentionLen;
            endIndex = startIndex + mentionLen;
            startMentionList.add(startIndex);
            endMentionList.add(endIndex);
            count++;
            int removeLength = tmpString.indexOf(userName) + userName.length();
            tmpString = tmpString.substring(removeLength);
            preMentionLen+= removeLength;


        } while (tmpString.contains(userName));

     // Each pass starts again from the full text with a zero offset. A first name is a prefix of
     // the full name, so this pass also finds the start of each full-name match, and those
     // characters get spans twice.
     tmpString = builder.toString();
     userName = "@" + org.getFirstName();
     mentionLen = userName.length();
     preMentionLen = 0;
        do {
            startIndex = tmpString.indexOf(userName);
            if (startIndex < 0) {
                break;
            }

            startIndex = startIndex + preMentionLen;
            endIndex = startIndex + mentionLen;
            startMentionList.add(startIndex);
            endMentionList.add(endIndex);
            count++;
            int removeLength = tmpString.indexOf(userName) + userName.length();
            tmpString = tmpString.substring(removeLength);
            preMentionLen+= removeLength;


        } while (tmpString.contains(userName));

        tmpString = builder.toString();
        preMentionLen = 0;
        Iterator teamIterator = org.getTeams().iterator();

        while(teamIterator.hasNext()) {
            Team team = (Team)teamIterator.next();
            userName = "@" + team.getName();
            mentionLen = userName.length();
            // Reset for every team so each team name is searched across the whole text.
            tmpString = builder.toString();
            preMentionLen = 0;

            do {
                startIndex = tmpString.indexOf(userName);
                if (startIndex < 0) {
                    break;
                }

                startIndex = startIndex + preMentionLen;
                endIndex = startIndex + mentionLen;
                startMentionList.add(startIndex);
                endMentionList.add(endIndex);
                count++;
                int removeLength = tmpString.indexOf(userName) + userName.length();
                tmpString = tmpString.substring(removeLength);
                preMentionLen+= removeLength;


            } while (tmpString.contains(userName));
        }

        for (int i=0;i<count;i++) {
            BackgroundColorSpan colorSpan = new BackgroundColorSpan(ThemeManager.getInstance().getThemeColor());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(BinderAppManager.getColor2(R.color.white));
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a mention outside the
            // colouring.
            builder.setSpan(colorSpan, startMentionList.get(i), endMentionList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(foregroundColorSpan, startMentionList.get(i), endMentionList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return builder;

    }

    public static SpannableStringBuilder createHighlightedMentions(CharSequence text) {
        // The copy gets the spans, so the caller's text is not changed.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        highlightMentions(builder);
        return builder;
    }
}
