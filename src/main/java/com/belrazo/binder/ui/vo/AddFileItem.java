/*
 * Holds one add-file option as a type code with enabled and visible flags, plus an optional entry
 * that decides equality for type 22 only.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.sdk.chat.controller.ChatConfig;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AddFileItem {
    private int type;
    private boolean enabled;
    /**
     * Visible starts true, and the constructor never changes it.
     */
    private boolean visible = true;
    private ChatConfig.AddFileEntry addFileEntry;
    /**
     * One shared instance of type 500, disabled; setEnabled or setVisible on it changes it for
     * every caller that uses DEFAULT.
     */
    public static final AddFileItem DEFAULT = new AddFileItem(500, false);

    public AddFileItem(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public ChatConfig.AddFileEntry getAddFileEntry() {
        return addFileEntry;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AddFileItem.class != o.getClass()) return false;

        AddFileItem that = (AddFileItem) o;
        // For type 22, equality needs a non-null entry equal to the other item's entry, so two
        // distinct type-22 items with null entries are unequal.
        if (getType() == 22) {
            return addFileEntry != null ? addFileEntry.equals(that.getAddFileEntry()) : false;
        }
        EqualsBuilder builder = new EqualsBuilder();
        // Other types compare by type alone, ignoring the flags and the entry.
        builder.append(type, that.type);
        return builder.isEquals();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int hashCode() {
        // Hashes the type only, which stays consistent with equals because items equal under
        // either rule share a type.
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);
        builder.append(type);
        return builder.toHashCode();
    }
}
