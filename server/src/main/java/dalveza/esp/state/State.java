/*
 * Names the server's run and access states and maps them to and from their lower-case text, which
 * is the only form getState accepts.
 */
package dalveza.esp.state;

/**
 * Run and access states of the server. The text form is the lower-case name, which is what the
 * lifecycle servlet reports and the preferences hold (e.g. "stopping").
 */
public enum State {
	Started, Starting, Stopped, Stopping, Standby;

	@Override
	public String toString() {
		return name().toLowerCase();
	}

	/**
	 * Returns the state whose text form is the given text, or null for null or any other text
	 * (StateManager reports "unknown" when it cannot reach the server).
	 */
	public static State getState(String text) {
		for (State state : values()) {
			// Matching is case-sensitive: "stopping" gives Stopping, but "Stopping" gives null.
			if (state.toString().equals(text)) {
				return state;
			}
		}
		return null;
	}
}
