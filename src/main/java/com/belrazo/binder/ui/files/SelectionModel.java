package com.belrazo.binder.ui.files;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The selection of a list's rows, shared by the adapter and its holders. A row is selected by its
 * adapter position (with its item id beside it, for lists with stable ids). Selection works only
 * in selection mode; in single-choice mode selecting a row drops the others. The holders bound
 * last are kept (weakly) so that their marks follow every change.
 */
public class SelectionModel {
    private final Set<Integer> selected = new HashSet<>();
    private final Map<Integer, WeakReference<SelectableHolder>> holders = new HashMap<>();
    private boolean selectionMode;
    private boolean singleChoice;

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isEnabled() {
        return isSelectionMode();
    }

    public boolean isSelectionModeOn() {
        return isSelectionMode();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        refreshHolders();
    }

    public void setEnabled(boolean enabled) {
        setSelectionMode(enabled);
    }

    public void setSelectable(boolean selectable) {
        setSelectionMode(selectable);
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public boolean isSelected(int position, long id) {
        return selected.contains(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            if (singleChoice) {
                selected.clear();
            }
            selected.add(position);
        } else {
            selected.remove(position);
        }
        refreshHolders();
    }

    /**
     * The selected positions, in increasing order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected);
        Collections.sort(positions);
        return positions;
    }

    public void clearSelection() {
        selected.clear();
        refreshHolders();
    }

    public void clear() {
        clearSelection();
    }

    /**
     * Called when a holder is (re)bound at a position: it is tracked there and shows that
     * position's mark.
     */
    public void update(SelectableHolder holder, int position, long id) {
        holders.put(position, new WeakReference<>(holder));
        holder.setSelected(isSelected(position, id));
    }

    /**
     * A tap on the holder's row: in selection mode it flips the row's selection and returns true;
     * outside it returns false, and the tap is the row's own click.
     */
    public boolean toggleSelection(SelectableHolder holder) {
        if (!selectionMode) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        return true;
    }

    public void select(SelectableHolder holder) {
        toggleSelection(holder);
    }

    private void refreshHolders() {
        for (Map.Entry<Integer, WeakReference<SelectableHolder>> entry : holders.entrySet()) {
            SelectableHolder holder = entry.getValue().get();
            if (holder != null && holder.getAdapterPosition() == entry.getKey()) {
                holder.setSelected(selected.contains(entry.getKey()));
            }
        }
    }
}
