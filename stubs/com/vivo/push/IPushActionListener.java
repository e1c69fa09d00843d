// Stand-in for the vivo push SDK (com.vivo.push), which no registry here serves: the callback of a push switch request (state 0 = success).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
