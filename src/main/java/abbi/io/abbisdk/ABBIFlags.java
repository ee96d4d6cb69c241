/*
 * Gives each start flag a fixed integer, read back through getValue; the numbers are distinct, so
 * the integer alone identifies which flag was passed.
 */
package abbi.io.abbisdk;

/**
 * The application type given to {@code ABBI.start}: each value carries the debug command that
 * AbbiCore.applyDebugCommand runs before the SDK starts.
 */
public enum ABBIFlags {
    /** Backend environment: staging. */
    STAGING(1111),
    /** Backend environment: QA. */
    QA(0),
    /** Campaigns bypass the realtime sampler. */
    SAMPLER_BYPASS(9999),
    /** The session is reset. */
    SESSION_RESET(8888),
    /** SDK logs on. */
    LOGS_ENABLED(1739),
    /** Debug mode on. */
    DEBUG(1578);

    private final int value;

    /**
     * Each constant passes its number here once, and it never changes afterwards.
     */
    ABBIFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
