package ui;

import engine.SettingsLoader;

public class RacingRivals {
	/**
	 * Settings are read before the UI object is constructed.
	 */
	public static void main(String[] args) {
		// load settings before the UI is built
		SettingsLoader.getSettings();
		new UI();
	}
}
