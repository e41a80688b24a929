/*
 * Wraps a User2 with two UI flags for a contact list: whether the row is selected (false at first)
 * and whether it may be selected (true at first). Two items are equal when their users have equal
 * user IDs, and hashCode uses the same ID, so list lookups and removals match by user rather than
 * by instance.
 */
package com.belrazo.mepsdk.contacts;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;

import java.util.Objects;

public class ContactItem<T extends User2> {
    private T item;
    private boolean selected = false;
    private boolean selectable = true;

    private ContactItem(T item) {
        setItem(item);
    }

    private void setItem(T item){
        this.item = item;
    }

    /**
     * Returns null for a null argument or for any entity that is not a User2. Otherwise it returns
     * a new unselected, selectable item.
     */
    public static ContactItem of(EntityBase item) {
        if (item == null)
            return null;
        if (item instanceof User2)
            return new ContactItem<>((User2) item);
        return null;
    }

    public T getItem() {
        return item;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
        @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Only the user IDs are compared, so two items wrapping different User2 objects with the
        // same ID are equal whatever their flags.
        if (obj instanceof ContactItem)
            return Objects.equals(this.getItem().getUserId(),((ContactItem) obj).getItem().getUserId());
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getItem().getUserId());
    }
}
