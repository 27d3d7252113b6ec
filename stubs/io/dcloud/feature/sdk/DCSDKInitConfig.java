/*
 * Stand-in for the DCloud uni-MP SDK, the host that runs the uni-app mini program (not served):
 * it keeps the mini program's state and carries events both ways between it and the app.
 */
package io.dcloud.feature.sdk;

public class DCSDKInitConfig {
    /** Whether the mini program shows its capsule button and may run in the background. */
    public final boolean capsule;
    public final boolean enableBackground;

    private DCSDKInitConfig(Builder builder) {
        capsule = builder.capsule;
        enableBackground = builder.enableBackground;
    }

    public static class Builder {
        private boolean capsule = true;
        private boolean enableBackground = true;

        public Builder setCapsule(boolean capsule) {
            this.capsule = capsule;
            return this;
        }

        public Builder setEnableBackground(boolean enableBackground) {
            this.enableBackground = enableBackground;
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig(this);
        }
    }
}
