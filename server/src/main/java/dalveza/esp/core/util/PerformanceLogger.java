/*
 * Times one section at a time per instance: start records the name and the wall-clock start, and
 * finish or finallyFinish logs the elapsed milliseconds and clears the name.
 */
package dalveza.esp.core.util;

/**
 * Times named sections of work and logs each one's duration at debug level.
 */
public class PerformanceLogger {
    private String section = null;

    private long startTime;

    public void start(String section) {
        // Calling start again before finish replaces the open section without logging it.
        this.section = section;
        this.startTime = System.currentTimeMillis();
    }

    public void finish() {
        if (section != null) {
            CoreServiceLog.debug(section + " time: " + (System.currentTimeMillis() - startTime) + " msecs.");
            // Clearing the name means a finallyFinish in a finally block logs nothing after a
            // normal finish.
            section = null;
        }
    }

    /**
     * Called from finally blocks: logs a section that an exception left unfinished.
     */
    public void finallyFinish() {
        if (section != null) {
            CoreServiceLog.debug(section + " did not finish; time: " + (System.currentTimeMillis() - startTime) + " msecs.");
            section = null;
        }
    }
}
