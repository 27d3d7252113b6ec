/*
 * Stand-in for the DCloud uni-MP SDK, the host that runs the uni-app mini program (not served):
 * it keeps the mini program's state and carries events both ways between it and the app.
 */
package io.dcloud.feature.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.sdk.Interface.IDCUniMPPreInitCallback;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.DCUniMPJSCallback;

public class DCUniMPSDK {
    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();

    private boolean initialize;
    private IOnUniMPEventCallBack eventCallBack;
    private UniMP current;

    public static DCUniMPSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, DCSDKInitConfig config, IDCUniMPPreInitCallback callback) {
        initialize = true;
        if (callback != null) callback.onInitFinished(true);
    }

    public boolean isInitialize() {
        return initialize;
    }

    /** Opens the mini program with this id; the one opened before is closed. */
    public IUniMP openUniMP(Context context, String appId) {
        if (!initialize) throw new IllegalStateException("uni-MP SDK is not initialized");
        if (current != null) current.closeUniMP();
        current = new UniMP(appId);
        return current;
    }

    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callBack) {
        eventCallBack = callBack;
    }

    /** The mini program opened last, or null. */
    public UniMP getCurrentUniMP() {
        return current;
    }

    /** A running mini program. */
    public class UniMP implements IUniMP {
        private final String appId;
        private boolean running = true;
        private final List<Object[]> receivedEvents = new ArrayList<>();

        UniMP(String appId) {
            this.appId = appId;
        }

        @Override
        public String getAppid() {
            return appId;
        }

        @Override
        public boolean isRuning() {
            return running;
        }

        @Override
        public boolean closeUniMP() {
            running = false;
            return true;
        }

        /** App to mini program: the event is received on the mini program side. */
        @Override
        public synchronized boolean sendUniMPEvent(String event, Object data) {
            if (!running) return false;
            receivedEvents.add(new Object[]{event, data});
            return true;
        }

        public synchronized List<Object[]> getReceivedEvents() {
            return new ArrayList<>(receivedEvents);
        }

        /** Mini program to app: the event reaches the app's callback with a callback to answer. */
        public DCUniMPJSCallback emitEvent(String event, Object data) {
            DCUniMPJSCallback callback = new DCUniMPJSCallback();
            if (running && eventCallBack != null) eventCallBack.onUniMPEventReceive(appId, event, data, callback);
            return callback;
        }
    }
}
