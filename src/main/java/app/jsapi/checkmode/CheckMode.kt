/*
 * Names the upgrade check modes that upgrade can pass to UpgradeManager.
 */
package app.jsapi.checkmode

/**
 * 当前提供的升级检查模式列表
 */
enum class CheckMode {
    MELONS,
    GRAPE
}
