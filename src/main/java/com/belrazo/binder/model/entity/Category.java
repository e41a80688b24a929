/*
 * Wraps a category record, reading its name and sequence through the base property getters and
 * treating a category type value of zero as the default category.
 */
package com.belrazo.binder.model.entity;

public class Category extends EntityBase{

	public String getName() {
		return super.getStringProperty("name");
	}

	public void setSequence(int categorySequence) {
	}

	public long getSequence() {
		return super.getLongProperty("sequence");
	}

	public boolean isDefaultCategory() {
		// The type is read as an int on each call, so any non-zero value, including a later change
		// to the stored type, makes this false.
		return super.getIntProperty("category_type") == 0;
	}

	
}
