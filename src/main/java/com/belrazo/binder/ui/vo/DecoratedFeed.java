/*
 * Wraps a Feed for display by mapping its event type to a view-type code when it is built, and
 * keeps selection, pending, tag and contact-card state beside it. The constructor runs
 * computeType, which sets type and sometimes pending; ofWithType then overwrites type but keeps
 * pending. The status checks read the feed's resource: isValidBinder gates the lock, preview and
 * archive checks, and isDisabled combines them with the server flag. Equality and hashing delegate
 * to the feed.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.core.media.MediaInfo;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.TextHelper;
import com.belrazo.common.framework.R;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * Model of View for {@link com.belrazo.binder.model.entity.Feed}. More feature:
 *  1. mapping feed event to specialized display type
 *  2. selected state.
 * </pre>
 */

public class DecoratedFeed {

    /**
     * May be null; computeType, getFeedType, isFeedDeleted and isActive check for it, but equals,
     * hashCode and the resource checks dereference it directly.
     */
    private Feed feed;

    /**
     * Stays -1 when computeType finds no mapping or the feed is null.
     */
    public int type;

    private Object tag = null;
    /**
     * Only computeType sets this, and only for view types 5, 28 and 8; callers read it through
     * isPending, which also needs a non-server feed.
     */
    private boolean pending = false;
    private boolean selected = false;

    private VCard vCard;
    private MediaInfo mediaInfo;

    public DecoratedFeed(Feed item) {
        feed = item;
        computeType();
    }

    private boolean isKindSixty(Feed feed) {
        return getKind(feed) == 60;
    }

    public static DecoratedFeed of(Feed item) {
        return new DecoratedFeed(item);
    }

    /**
     * Type is overwritten after computeType has run, so a page feed mapped to 8 keeps pending true
     * even if the caller forces another type.
     */
    public static DecoratedFeed ofWithType(Feed item, int type) {
        DecoratedFeed decoratedFeed = new DecoratedFeed(item);
        decoratedFeed.type = type;
        return decoratedFeed;
    }

    /**
     * A null list gives an empty list; a null element gives an item of type -1.
     */
    public static List<DecoratedFeed> ofAll(List<Feed> items) {
        List<DecoratedFeed> retList = new ArrayList<>();
        if (items != null) {
            for (Feed t : items) {
                retList.add(of(t));
            }
        }
        return retList;
    }

    /**
     * Only feed types 200 and 240 with a first page report that page's type; every other case
     * returns 1. For example, a 201 feed always gets 1, so in computeType it can never reach view
     * type 7 or 12.
     */
    private int getKind(Feed f) {
        if (f == null) {
            return 1;
        }

        if (200 == f.getType() ||
                240 == f.getType()) {
            Page page = f.getFirstPage();
            if(page != null) {
                return page.getPageType();
            }
        }
        return 1;
    }

    /**
     * <p>
     * Whether the feed's board comment carries media.
     */
    private boolean isSignatureEnabled() {
        if (feed == null) {
            return false;
        }

        PostEntity parentPost = feed.getBoardComment();
        return parentPost != null && parentPost.getHasMedia();
    }

    /**
     * True only for a meet feed of type 803 acted on by someone else, where the current user is a
     * non-removed member with role 10.
     */
    public static boolean isSelfOwner(Feed feed) {
        if (feed.isMeetFeed() && !feed.isActorMyself()) {
            if (feed.getType() == 803) {
                UserBinder meet = feed.getMeet();
                if (meet != null) {
                    Board board = meet.getInnerBoard();
                    if (board != null) {
                        List<Member> members = board.getMembers();
                        if (members != null) {
                            for (Member m : members) {
                                if (m.isMyself() && !m.isRemoved() && m.getRole() == 10) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void setVCard(VCard vCard) {
        this.vCard = vCard;
    }

    public void computeType() {
        // Reset first so a repeat call derives the type again; pending is only ever set to true
        // here, so an earlier true survives a recompute.
        type = -1;
        if (feed == null) return;
        switch (feed.getType()) {
            case 200:
            case 201:
                // Content type 6 wins before any page check and gives 3.
                if (FeedItemUtil.getContentType(feed) == 6) {
                    this.type = 3;
                    break;
                }
                Page page = feed.getFirstPage();
                // The checks run in order: editable page gives 5, page content gives 28, kind 60
                // gives 7, kind 20 gives 12, otherwise 8, with pending set for 5, 28 and 8.
                if (page != null && page.isEditablePage()) {
                    this.type = 5;
                    this.pending = true;
                } else if (FeedItemUtil.isPageContent(feed)) {
                    this.type = 28;
                    this.pending = true;
                } else if (isKindSixty(feed)) {
                    this.type = 7;
                } else if (isKindTwenty(feed)) {
                    this.type = 12;
                } else {
                    this.type = 8;
                    this.pending = true;
                }
                break;
            case 1210:
            case 1211:
                this.type = 23;
                break;
            case 100:
                // The feature flag picks 14 when on and 3 when off.
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_beginning))
                    this.type = 14;
                else
                    this.type = 3;
                break;
            case 102:
                // A flow reply gives 24 whatever its media; otherwise 0 if the board comment has
                // media, else 1.
                if (isArchived())
                    this.type = 24;
                else
                    this.type = isSignatureEnabled() ? 0 : 1;

                break;
            case 230:
                this.type = 6;
                break;
            case 240:
                this.type = 26;
                break;
            case 260:
                // Position comment gives 15, position-comment reply gives 24, anything else 2.
                if (feed.isPositionComment())
                    this.type = 15;
                else if (feed.isPositionCommentReply())
                    this.type = 24;
                else
                    this.type = 2;
                break;
            case 300:
                this.type = 10;
                break;
            case 900:
                this.type = 17;
                break;
            case 1000:
            case 1010:
                this.type = 19;
                break;
            case 1100:
                this.type = 20;
                break;
            case 1110:
                this.type = 21;
                break;
            case 1222:
            case 1225:
            case 1227:
                this.type = 31;
                break;
            case 271:
            case 272:
            case 610:
            case 700:
            case 702:
                this.type = 18;
                break;
            case 600:
            case 601:
            case 602:
            case 604:
            case 608:
            case 609:
                this.type = 11;
                break;
            case 605:
                this.type = 25;
                break;
            case 606:
                this.type = feed.isTextFeed() ? 3 : 25;
                break;
            case 1200: {
                SignatureFile signatureFile = feed.getFeedSignatureFile();
                // Only a signature file with status 30 that is not self-signed gives 3; a missing
                // file or any other status gives 22.
                if (signatureFile != null && signatureFile.getStatus() == 30) {
                    if (!feed.isFeedSelfSign()) {
                        this.type = 3;
                    } else {
                        this.type = 22;
                    }
                } else {
                    this.type = 22;
                }
                break;
            }
            case 1220:
                this.type = 29;
                break;
            case 101:
            case 104:
            case 250:
            case 270:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 603:
            case 701:
            case 703:
            case 805:
            case 1201:
            case 1202:
            case 1221:
                this.type = 3;
                break;
            default: {
                // Meet feeds give 30 or 9 by ownership; other unknown types keep -1.
                if (feed.isMeetFeed()) {
                    if (isSelfOwner(feed)) {
                        this.type = 30;
                    } else {
                        this.type = 9;
                    }
                }
                break;
            }
        }
    }

    public void reserve(boolean isPending) {
        switch (type) {
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public VCard getVCard() {
        return vCard;
    }

    public int getType() {
        return type;
    }

    public Feed getFeed() {
        return feed;
    }

    public int getFeedType() {
        // A null feed reports 0.
        if (feed == null) {
            return 0;
        }
        return feed.getType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DecoratedFeed.class != o.getClass()) return false;

        DecoratedFeed item = (DecoratedFeed) o;
        // Compares feeds only, so type, selection and tag play no part; a null feed on this side
        // throws.
        return feed.equals(item.feed);
    }

    public Object getTag() {
        return tag;
    }


    public MediaInfo getFileInfo() {
        // With media, the MediaInfo is built once and reused on later calls; without media, the
        // cache is cleared so a later call rebuilds it.
        PostEntity parentPost = FeedItemUtil.getRelatedItem(getFeed());
        if (parentPost != null && parentPost.getHasMedia()) {
            if (mediaInfo == null) {
                mediaInfo = MediaInfo.fromPost(parentPost);
            }
        } else {
            mediaInfo = null;
        }
        return mediaInfo;
    }

    /**
     * isSupportedType, isLocked, isPreview and isTypeTwentyOrTen call this before using the
     * resource, so past that guard the resource is non-null.
     */
    public boolean isValidBinder() {
        PageResource pr = getFeed().getResource();
        // True only when the feed has a resource and StringUtils.isEmpty on its id returns false.
        return pr != null && (pr == null || !StringUtils.isEmpty(pr.getId()));
    }

    private boolean isSupportedType() {
        // With no valid resource the item counts as supported only when it is not pending;
        // otherwise statuses 10, 20, 30 and 40 count.
        if (!isValidBinder()) {
            return !isPending();
        }
        PageResource pr = getFeed().getResource();
        int status = pr.getStatus();
        return status == 10
                || status == 20
                || status == 30
                || status == 40;
    }

    @Override
    public int hashCode() {
        return feed.hashCode();
    }

    public boolean isTypeTwenty() {
        // Reads the status without the id check used by isValidBinder, so a resource with an empty
        // id can still pass.
        PageResource pr = getFeed().getResource();
        if (pr == null) return false;
        int status = getFeed().getResource().getStatus();
        return status == 20
                || status == 10;
    }

    public boolean isTypeOne() {
        return type == 1;
    }

    public boolean isFeedDeleted() {
        // Type 603 is also mapped to view type 3 by computeType.
        return feed == null || feed.getType() == 603;
    }

    /**
     * <p>
     * Check if the resource name is not a valid file name.
     *
     * @return true if the item has a resource whose name is missing or not legal, false otherwise
     */
    public boolean hasInvalidName() {
        PageResource resource = feed.getResource();
        if (resource != null) {
            String name = null;
            String originName = resource.getName();
            if (!TextUtils.isEmpty(originName)) {
                // An empty name leaves name null, which counts as invalid; a feed with no resource
                // counts as valid.
                name = TextHelper.normalize(originName).toLowerCase();
            }
            if (name == null || !TextHelper.isValidName(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    private boolean isArchived() {
        return feed != null && feed.isFlowReply();
    }

    private boolean isLocked() {
        if (!isValidBinder()) {
            return false;
        }
        PageResource pr = getFeed().getResource();
        return pr.getStatus() == 40;
    }

    /**
     * Unlike isLocked, this returns true when there is no valid resource.
     */
    private boolean isPreview() {
        if (!isValidBinder()) {
            return true;
        }
        PageResource pr = getFeed().getResource();
        return pr.getStatus() == 30;
    }

    private boolean isRestricted() {
        return isLocked() || isPreview() || isTypeTwentyOrTen();
    }

    public boolean isTypeTwentyOrTen() {
        if (!isValidBinder()) {
            return false;
        }
        PageResource pr = getFeed().getResource();

        // Checks if the document name is in ZIP format
        if (pr.getName() != null && pr.getName().toLowerCase().indexOf(".zip") != -1) {
            return true;
        }

        int status = pr.getStatus();
        return status == 50;
    }

    public boolean isPending() {
        return pending && isActive();
    }

    private boolean isActive() {
        // A server feed is never active, so it is never pending.
        return feed != null && !feed.isServerFeed();
    }

    public boolean isHidden() {
        return feed != null && feed.isActorMyself();
    }

    public boolean isDisabled() {
        // Server feeds are always disabled; with a valid resource, status 40, 30 or 50 or a zip
        // name disables it; otherwise isSupportedType decides, so a feed with no resource that is
        // not pending gets true and is disabled.
        return getFeed().isServerFeed() || (isValidBinder() ? isRestricted() : isSupportedType());
    }

    private boolean isKindTwenty(Feed feed) {
        return getKind(feed) == 20;
    }

    @Override
    public String toString() {
        // Prints only the feed and the view type.
        final StringBuffer sb = new StringBuffer("DecoratedFeed{");
        sb.append("mFeed=").append(feed);
        sb.append(", mType=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
