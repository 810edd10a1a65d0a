package com.melridor.run.second.ui.data;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.util.RunUtils;

/**
 * One row of the activity list: the summary row, or an activity.
 */
public class DisplayConfig {

	/**
	 * Both fields are final, so a row is replaced rather than changed.
	 */
	private final RunUtils.ReportKind displayMode;
	private final ActivityRecord settings;

	public DisplayConfig(RunUtils.ReportKind displayMode, ActivityRecord settings) {
		this.displayMode = displayMode;
		this.settings = settings;
	}

	public RunUtils.ReportKind getDisplayMode() {
		return displayMode;
	}

	public ActivityRecord getSettings() {
		return settings;
	}
}
