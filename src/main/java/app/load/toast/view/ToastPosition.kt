/*
 * Chooses where ToastPopup.show places the popup; CENTER is the default.
 */
package app.load.toast.view

enum class ToastPosition {
    /**
     * 顶部
     */
    TOP,

    /**
     * 中间
     */
    CENTER,

    /**
     * 底部
     */
    BOTTOM
}
