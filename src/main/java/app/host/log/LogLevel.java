package app.host.log;

/**
 * The log levels a host app can choose (MEPClient.setLogLevel), with the values
 * com.belrazo.util.Log compares against.
 */
public enum LogLevel {
    VERBOSE(600),
    DEBUG(500),
    INFO(400),
    WARN(300),
    ERROR(200);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
