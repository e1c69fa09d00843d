/*
 * Holds the fixed set of method names the web bridge recognises and hands each one out through a
 * getter. Every name sits in a private var that only this object could reassign, and no member
 * here does, so each getter returns the same string on every call. The getters are the only way
 * other code can read these names, and they return the field with no lookup or conversion.
 */
package app.bridge.method

object BridgeMethodNames {

    /**
     * Each field holds the plain method name, and the field name is that name with the suffix
     * Method added.
     */
    private var requestMethod = "request"

    private var setNavigateTitleMethod = "setNavigateTitle"

    private var keyboardMethod = "keyboard"

    private var chooseImageMethod = "chooseImage"

    private var getDeviceInfoMethod = "getDeviceInfo"

    private var showLeftButtonMethod = "showLeftButton"

    private var showLeftTextButtonMethod = "showLeftTextButton"

    private var showRightTextButtonMethod = "showRightTextButton"

    private var showRightButtonMethod = "showRightButton"

    private var openNewTabMethod = "openNewTab"

    private var goBackMethod = "goBack"

    private var backToHomePageMethod = "backToHomePage"

    private var takePhotoMethod = "takePhoto"

    private var signOutMethod = "signOut"

    private var setValueMethod = "setValue"

    private var getValueMethod = "getValue"

    private var invokeAMapMethod = "invokeAMap"

    private var checkLocationPermissionMethod = "checkLocationPermission"

    private var hideToolBarMethod = "hideToolBar"

    private var configToolBarMethod = "configToolBar"

    private var showToolBarMethod = "showToolBar"

    private var getUserInfoMethod = "getUserInfo"

    private var interceptPopEventMethod = "interceptPopEvent"

    private var makePhoneCallMethod = "makePhoneCall"

    private var setClipboardDataMethod = "setClipboardData"

    private var setFontChangesWithSystemMethod = "setFontChangesWithSystem"

    private var setFontScaleMethod = "setFontScale"

    private var getClipboardDataMethod = "getClipboardData"

    private var getDeviceIdMethod = "getDeviceId"

    private var setValueLocallyMethod = "setValueLocally"

    private var getValueLocallyMethod = "getValueLocally"

    private var browsePictureMethod = "browsePicture"

    private var openWithSystemBrowserMethod = "openWithSystemBrowser"

    private var setNavigationBarColorMethod = "setNavigationBarColor"

    fun getRequestMethod(): String {
        return requestMethod
    }

    fun getSetNavigateTitleMethod(): String {
        return setNavigateTitleMethod
    }

    fun getKeyboardMethod(): String {
        return keyboardMethod
    }

    fun getChooseImageMethod(): String {
        return chooseImageMethod
    }

    /**
     * For names that themselves begin with get, the getter keeps the field name, so
     * getDeviceInfoMethod() returns "getDeviceInfo".
     */
    fun getDeviceInfoMethod(): String {
        return getDeviceInfoMethod
    }

    fun getShowLeftButtonMethod(): String {
        return showLeftButtonMethod
    }

    fun getShowLeftTextButtonMethod(): String {
        return showLeftTextButtonMethod
    }

    fun getShowRightTextButtonMethod(): String {
        return showRightTextButtonMethod
    }

    fun getShowRightButtonMethod(): String {
        return showRightButtonMethod
    }

    fun getOpenNewTabMethod(): String {
        return openNewTabMethod
    }

    fun getGoBackMethod(): String {
        return goBackMethod
    }

    fun getBackToHomePageMethod(): String {
        return backToHomePageMethod
    }


    fun getTakePhotoMethod(): String {
        return takePhotoMethod
    }

    fun getSignOutMethod(): String {
        return signOutMethod
    }

    fun getSetValueMethod(): String {
        return setValueMethod
    }

    /**
     * Returns "getValue", not "setValue"; the write name comes from getSetValueMethod.
     */
    fun getValueMethod(): String {
        return getValueMethod
    }

    fun getInvokeAMapMethod(): String {
        return invokeAMapMethod
    }

    fun getCheckLocationPermissionMethod(): String {
        return checkLocationPermissionMethod
    }
    fun getHideToolBarMethod(): String {
        return hideToolBarMethod
    }

    fun getConfigToolBarMethod(): String {
        return configToolBarMethod
    }

    fun getShowToolBarMethod(): String {
        return showToolBarMethod
    }

    /**
     * Returns the string "getUserInfo" only; no user data is held here.
     */
    fun getUserInfoMethod(): String {
        return getUserInfoMethod
    }

    fun getInterceptPopEventMethod(): String {
        return interceptPopEventMethod
    }

    fun getMakePhoneCallMethod(): String {
        return makePhoneCallMethod
    }

    fun getSetClipboardDataMethod(): String {
        return setClipboardDataMethod
    }

    fun getSetFontChangesWithSystemMethod(): String {
        return setFontChangesWithSystemMethod
    }

    fun getSetFontScaleMethod(): String {
        return setFontScaleMethod
    }

    /**
     * Returns "getClipboardData", the read name paired with getSetClipboardDataMethod.
     */
    fun getClipboardDataMethod(): String {
        return getClipboardDataMethod
    }

    /**
     * Returns "getDeviceId", a different name from the one getDeviceInfoMethod returns.
     */
    fun getDeviceIdMethod(): String {
        return getDeviceIdMethod
    }

    fun getSetValueLocallyMethod(): String {
        return setValueLocallyMethod
    }

    /**
     * Returns "getValueLocally", paired with getSetValueLocallyMethod and separate from the name
     * getValueMethod returns.
     */
    fun getValueLocallyMethod(): String {
        return getValueLocallyMethod
    }

    fun getBrowsePictureMethod(): String {
        return browsePictureMethod
    }

    fun getOpenWithSystemBrowserMethod(): String {
        return openWithSystemBrowserMethod
    }

    fun getSetNavigationBarColorMethod(): String {
        return setNavigationBarColorMethod
    }
}
