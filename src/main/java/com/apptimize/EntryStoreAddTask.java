/*
 * Adds an event to an entry store or forwards it elsewhere. When the sender is primary, the entry
 * manager is made ready and the entry is added locally. In every other case the builder and store
 * go to the owner's forwarder under a fixed key.
 */
package com.apptimize;

class EntryStoreAddTask extends SdkTask {
    static final String key;

    final EventBuilder builder;
    final EntryManager entryManager;
    final EntryStore store;

    // XOR-decodes the string constant.
    static {
        char[] toCharArray = "".toCharArray();
        for (int i = 0; i < toCharArray.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 118;
                    break;
            }
            toCharArray[i] = (char) (toCharArray[i] ^ mask);
        }
        key = new String(toCharArray).intern();
    }

    EntryStoreAddTask(EntryManager entryManager, EventBuilder builder, EntryStore store) {
        this.entryManager = entryManager;
        this.builder = builder;
        this.store = store;
    }

    @Override
    public void run() {
        if (this.entryManager.owner.context.getSender().isPrimary()) {
            EntryManager.ensureReady(this.entryManager);
            EntryManager.addEntry(this.entryManager, this.builder, this.store);
            // With flowState zero, the primary path ends here. Any other value also forwards the
            // entry after adding it locally.
            if (AnalyticsEvent.flowState == 0) {
                return;
            }
        }
        this.entryManager.owner.forwarder.report(key, this.builder, this.store);
    }
}
