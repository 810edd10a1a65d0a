package com.melridor.run.second.ui.data;

import java.util.ArrayList;

/**
 * One row of the pace table: [0] the distance, [1] the time for it.
 */
public class PaceStatsData {

	/**
	 * getValues returns this list itself, so edits through it change the row.
	 */
	private ArrayList<String> values = new ArrayList<String>();

	public ArrayList<String> getValues() {
		return values;
	}

	public void setValues(ArrayList<String> values) {
		this.values = values;
	}
}
