/*
 * Stand-in for the DCloud uni-MP SDK, the host that runs the uni-app mini program (not served):
 * it keeps the mini program's state and carries events both ways between it and the app.
 */
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
    String getAppid();

    boolean isRuning();

    boolean closeUniMP();

    boolean sendUniMPEvent(String event, Object data);
}
