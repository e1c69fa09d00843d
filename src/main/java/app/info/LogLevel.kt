/*
 * Defines the four severity levels attached to each stored log entry.
 */
package app.info

// 日志级别枚举
enum class LogLevel {
    DEBUG, INFO, WARN, ERROR
}
