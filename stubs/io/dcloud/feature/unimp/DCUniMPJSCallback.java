/*
 * Stand-in for the DCloud uni-MP SDK, the host that runs the uni-app mini program (not served):
 * it keeps the mini program's state and carries events both ways between it and the app.
 */
package io.dcloud.feature.unimp;

import java.util.ArrayList;
import java.util.List;

/** The mini program's callback for one event: what the app answers reaches the mini program here. */
public class DCUniMPJSCallback {
    private final List<Object> answers = new ArrayList<>();

    public synchronized void invoke(Object data) {
        answers.add(data);
    }

    public synchronized List<Object> getAnswers() {
        return new ArrayList<>(answers);
    }
}
