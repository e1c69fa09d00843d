// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves: the SDK's log sink.
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String message);
}
