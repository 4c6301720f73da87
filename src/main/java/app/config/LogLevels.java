/*
 * Names for the numeric log levels, indexed by AppLogger's level value.
 */
package app.config;

public abstract class LogLevels {
    public static final String[] levelNames = {"NONE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
}
