/*
 * Wraps a post entity for a page view together with per-page display state: a play state, a scale
 * and an index. Instances come only from create. Equality and hash code depend on the entity
 * alone, so two items for equal entities match in sets and maps whatever their scale, index or
 * play state.
 */
package com.belrazo.binder.ui.pageview.item;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.vo.PlayState;

public class PageItem {
    private PostEntity entity;
    private PlayState vo;
    private float scale;
    private int index;

    private PageItem() {}

    private void setEntity(PostEntity entity) {
        this.entity = entity;
    }

    public static PageItem create(PostEntity entity) {
        PageItem item = new PageItem();
        item.setEntity(entity);
        return item;
    }

    /**
     * @return the vo
     */
    public PlayState getVo() {
        return vo;
    }

    /**
     * @return the entity
     */
    public PostEntity getEntity() {
        return entity;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Zero when no entity is set, otherwise the entity's media duration.
     */
    public long getDuration() {
        if (entity != null) {
            return entity.getMediaDuration();
        }
        return 0;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals a PageItem.
        if (obj == null || PageItem.class != obj.getClass()) {
            return false;
        }
        PageItem item = (PageItem) obj;
        EqualsBuilder builder = new EqualsBuilder();
        builder.append(this.entity, item.entity);
        return builder.isEquals();
    }

    /**
     * @param vo the vo to set
     */
    public void setVo(PlayState vo) {
        this.vo = vo;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Seeds 17 and 37 are fixed; only the entity is hashed, keeping the hash consistent with
        // equals, a null entity included.
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);
        builder.append(this.entity);
        return builder.toHashCode();
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
