// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: the result of a command (10010), with the serial the app gave and the result code.
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends SerialCmdMessage {
    public BindAliasCmdMessage(String sn, String code) {
        super(10010, sn, code);
    }
}
