/*
 * Keeps a list of presets whose add and set store copies, so later edits to a caller's Preset do
 * not reach the list. Presets are looked up by name or slot, reordered in place by a bubble sort,
 * and exported as a cursor of slot and name rows. The last sort order chosen also decides how
 * decorated names are laid out.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.database.MatrixCursor;
import android.util.Log;

import java.util.ArrayList;

public class PresetList extends ArrayList<Preset> {

	private final String TAG = "PRESETLIST";
	public static enum SortBy {
		SLOT,
		NAME
	};

	Activity mActivity;

	public SortBy mCurSortOrder = SortBy.SLOT;

	public PresetList(Activity activity) {
		super();
		mActivity = activity;
	}

	/**
	 * Unlike ArrayList.set, an out-of-range index returns null instead of throwing; otherwise the
	 * old element is returned. Despite its name, slot is a list index here.
	 */
	public Preset set(int slot, Preset p) {

		if (slot >= 0 && slot < size())
			return super.set(slot, new Preset(p));
		else
			return null;
	}

	public boolean add(Preset p) {
		return super.add(new Preset(p));
	}

	/**
	 * Returns the first index whose name matches exactly, or -1.
	 */
	public int find(String name) {
		for (int i = 0; i < this.size(); i++) {
			if (name.equals(get(i).getName()))
				return i;
		}
		return -1;
	}

	public int find(int slot) {
		for (int i = 0; i < this.size(); i++) {
			if (slot == get(i).getSlot())
				return i;
		}
		return -1;
	}

	public void setName(int slot, String name) {
		int i = find(slot);
		if(i != -1) {
			get(i).setName(name);
		} else {
			Log.e(TAG, "Couldn't find slot: " + slot);
		}
	}

	public String[] names() {
		String result[] = new String[size()];
		for (int i = 0; i < size(); i++)
			result[i] = get(i).getName();
		return result;
	}

	public MatrixCursor getPresetNamesCursor() {
		return getPresetNamesCursor(false, false);
	}

	/**
	 * The _id column carries each preset's slot. Decoration requires mActivity to be a
	 * MainActivity, and the favourites filter is applied after the name is built.
	 */
	public MatrixCursor getPresetNamesCursor(boolean favoritesOnly,
			boolean shouldDecorate) {
		String[] cols = new String[] { "_id", "name" };
		MatrixCursor cursor = new MatrixCursor(cols);

		for (int i = 0; i < size(); i++) {
			int slot = get(i).getSlot();
			
			String name = get(i).getName();
			if(shouldDecorate)
			{
				name = get(i).getDecoratedName(((MainActivity) mActivity).amp, mCurSortOrder == SortBy.NAME);
			}
			
			if (favoritesOnly && !Util.isFavoritePreset(mActivity, slot))
				continue;

			cursor.addRow(new Object[] { slot, name });
		}
		return cursor;
	}

	/**
	 * Bubble sort: each pass moves the largest remaining item to the end, so the compared range
	 * shrinks by one per pass. It stops after a pass with no swaps and returns whether anything
	 * moved.
	 */
	public boolean sort(SortBy sortOrder) {
		int i = 0;
		boolean swapped = true;
		boolean exchanged = false;

		mCurSortOrder = sortOrder;

		while (swapped) {
			i++;
			swapped = false;
			for (int j = 0; j < size() - i; j++) {
				int c = compare(sortOrder, j, j + 1);
				if (c > 0) {
					exchange(j, j + 1);
					swapped = true;
					exchanged = true;
				}
			}
		}
		return exchanged;
	}

	private int compare(SortBy sortOrder, int j, int k) {
		if (sortOrder == SortBy.NAME)
			return get(j).getName().compareToIgnoreCase(get(k).getName());
		if (sortOrder == SortBy.SLOT) {
			// Slots are 0..255, so the difference cannot overflow.
			return get(j).getSlot() - get(k).getSlot();
		}
		return 0;
	}

	/**
	 * Goes through the overridden set, so both presets are copied again.
	 */
	private void exchange(int i, int j) {
		Preset temp = get(i);
		set(i, get(j));
		set(j, temp);
	}

}
