/*
 * Logs a debug message with a fixed prefix. It then builds a list of test keys from the experiment
 * manager's active test ids and passes both the ids and the keys to the analytics tracker.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class DebugLogTask extends SdkTask {
    private static final String prefix;

    final String debugMessage;
    final ExperimentManager experimentManager;

    // XOR-decodes the string constant.
    static {
        char[] toCharArray = "".toCharArray();
        for (int i = 0; i < toCharArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 30;
                    break;
            }
            toCharArray[i] = (char) (toCharArray[i] ^ key);
        }
        prefix = new String(toCharArray).intern();
    }

    DebugLogTask(ExperimentManager experimentManager, String debugMessage) {
        this.experimentManager = experimentManager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        // Read once before the loop. When it is nonzero, the loop stops after the first id, so the
        // key list holds at most one entry.
        int flowState = AnalyticsEvent.flowState;
        SdkLog.debug(ExperimentManager.logTag, prefix + this.debugMessage);
        List list = new LinkedList<>();
        for (Iterator iterator = this.experimentManager.getActiveTestIds().iterator(); iterator.hasNext();) {
            // Each element is unboxed from Long, and a non-Long element would throw
            // ClassCastException.
            long testId = (Long) iterator.next();
            list.add(ExperimentManager.createTestKey(this.experimentManager, testId));
            if (flowState != 0) {
                break;
            }
        }
        // The tracker receives the full active id set even when the flow state cut the key list
        // short.
        this.experimentManager.analyticsTracker.recordActiveTests(this.experimentManager.getActiveTestIds(), list);
    }
}
