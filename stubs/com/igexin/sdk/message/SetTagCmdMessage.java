// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: the result of a command (10009), with the serial the app gave and the result code.
package com.igexin.sdk.message;

public class SetTagCmdMessage extends SerialCmdMessage {
    public SetTagCmdMessage(String sn, String code) {
        super(10009, sn, code);
    }
}
