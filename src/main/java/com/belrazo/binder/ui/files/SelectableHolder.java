package com.belrazo.binder.ui.files;

/**
 * A list row that the shared {@link SelectionModel} can mark selected: it tells its position and
 * item id, shows the mark it is given, and reports itself to the model after each bind.
 */
public interface SelectableHolder {
    int getAdapterPosition();

    long getItemId();

    void setSelected(boolean selected);

    boolean isSelected();

    void notifySelectionChange();
}
