// Stand-in for PictureSelector's com.luck.picture.lib.listener.OnResultCallbackListener: the listener
// that receives the picked or captured media, or the cancellation.
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    /** The picked media. */
    void onResult(List<T> result);

    /** Cancelled. */
    void onCancel();
}
