// Stand-in for PictureSelector (obfuscated com.luck.picture.lib.h1.f_2): told when an image engine
// ends (a: loaded or failed) or starts (b) loading a preview.
package com.luck.picture.lib.h1;

public interface f_2 {
    void a();

    void b();
}
