/*
 * Holds one mutable, app-wide run mode, which starts as DEBUG.
 */
package tw.com.velrenia.config;

public class AnyConfig {
	private AnyConfig() {
	}

	public enum Mode {
		DEBUG,
		PRODUCTION,
	}

	public static Mode mode = Mode.DEBUG;
}
