// Stand-in for PictureSelector's com.luck.picture.lib.listener.OnImageCompleteCallback: told when an
// image engine ends (loaded or failed) or starts loading a preview.
package com.luck.picture.lib.listener;

public interface OnImageCompleteCallback {
    void onHideLoading();

    void onShowLoading();
}
