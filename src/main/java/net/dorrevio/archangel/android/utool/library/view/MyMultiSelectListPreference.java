/*
 * Multi-select list preference that stores a copy of any value set, turns a null set into an empty
 * one, and exposes the current selection as an array.
 */
package net.dorrevio.archangel.android.utool.library.view;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

public class MyMultiSelectListPreference extends MultiSelectListPreference {
	public MyMultiSelectListPreference(Context context) {
		super(context);
	}

	public MyMultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setValues(Set<String> values) {
		// Copying keeps later changes to the caller's set from altering the stored value.
		if (values == null) {
			super.setValues(new HashSet<String>());
		} else {
			super.setValues(new HashSet<String>(values));
		}
	}

	/**
	 * The array follows the set's iteration order; with nothing selected it is empty.
	 */
	public String[] getSelectedItems() {
		Set<String> values = this.getValues();
		String[] items = new String[values.size()];
		values.toArray(items);
		return items;
	}
}
