package com.belrazo.binder.ui.widget.tableview.cell;

/**
 * One cell's data in a table built by a CellFactory.
 */
public class CellModel {
}
