/*
 * Each entry of this enum pairs a display label with a drawable resource id, so one value
 * describes one action of the debug panel: what it says and which icon it shows.
 */
package com.ixmeto.webview.debugconsole

import com.ixmeto.webview.Drawables

enum class DebugPanelItem(
    val label: String,
    val iconRes: Int
) {
    DETAIL("详情信息", Drawables.ic_panel_info),
    SWITCH_VERSION("切换环境", Drawables.ic_panel_switch),
    REBOOT("重新进入", Drawables.ic_panel_reboot),
    CLOSE("关闭", Drawables.ic_panel_close),
    JUMP("跳转页面", Drawables.ic_panel_jump),
    API("API文档", Drawables.ic_panel_api),
    X5_DEBUG("X5调试页", Drawables.ic_panel_x5debug),
    NATIVE_DEBUG("原生LOG", Drawables.ic_panel_native_debug),
    SWITCH_QT_VERSION("切换青提", Drawables.ic_panel_global),
    CLOSE_DEBUG("关闭调试", Drawables.ic_panel_close_debug);
}
