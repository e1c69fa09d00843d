// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.h1.m_2): the listener that receives
// the picked or captured media, or the cancellation.
package com.luck.picture.lib.h1;

import java.util.List;

public interface m_2<T> {
    /** The picked media. */
    void a(List<T> result);

    /** Cancelled. */
    void a();
}
