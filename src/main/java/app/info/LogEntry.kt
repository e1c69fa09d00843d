/*
 * Pairs one log message with its severity level; both are read-only properties.
 */
package app.info

class LogEntry(val message: String, val level: LogLevel)
