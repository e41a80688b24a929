package com.belrazo.binder.ui.widget.tableview.cell;

/**
 * A section header's data in a table built by a CellFactory.
 */
public class HeaderModel {
}
