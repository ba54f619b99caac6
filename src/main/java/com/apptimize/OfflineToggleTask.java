/*
 * Applies an offline setting across the SDK unless the state cache first consumes a verbose log
 * call. It logs the new mode, passes the setting to the offline controller or keeps it pending
 * when no controller exists, and suspends or resumes the event reporter to match.
 */
package com.apptimize;

class OfflineToggleTask extends SdkTask {
    private static final String[] strings;

    final OfflineSetting setting;

    // XOR-decodes the string table.
    static {
        String[] encoded = {"", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 112;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    OfflineToggleTask(OfflineSetting setting) {
        this.setting = setting;
    }

    @Override
    public void run() {
        boolean flowFlag = Apptimize.flowFlag;
        // When a state cache exists and its log call returns true, the whole toggle is skipped.
        // With no cache, the toggle always runs.
        if (Apptimize.stateCache == null || !Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
            if (this.setting.offline) {
                SdkLog.infoForced(Apptimize.TAG, strings[0]);
                // With flowFlag set, going offline logs both messages.
                if (flowFlag) {
                    SdkLog.infoForced(Apptimize.TAG, strings[2]);
                }
            } else {
                SdkLog.infoForced(Apptimize.TAG, strings[2]);
            }
            if (Apptimize.offlineController != null) {
                Apptimize.offlineController.setOffline(this.setting.offline);
                // With flowFlag set, the value is also stored as pending even though the
                // controller has already received it.
                if (flowFlag) {
                    Apptimize.pendingOffline = this.setting.offline;
                }
            } else {
                Apptimize.pendingOffline = this.setting.offline;
            }
            if (Apptimize.settings != null) {
                EventReporter reporter = Apptimize.settings.getEventManager();
                // Offline true suspends event reporting and false resumes it. A null settings or a
                // null reporter skips this step.
                if (reporter != null) {
                    reporter.setSuspended(this.setting.offline);
                }
            }
        }
    }
}
