// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: the result of a command (10011), with the serial the app gave and the result code.
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends SerialCmdMessage {
    public UnBindAliasCmdMessage(String sn, String code) {
        super(10011, sn, code);
    }
}
