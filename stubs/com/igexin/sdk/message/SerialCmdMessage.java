// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: a command result that carries the serial the app gave and the result code.
package com.igexin.sdk.message;

abstract class SerialCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    SerialCmdMessage(int action, String sn, String code) {
        super(action);
        this.sn = sn;
        this.code = code;
    }

    public String getSn() {
        return sn;
    }

    public String getCode() {
        return code;
    }
}
