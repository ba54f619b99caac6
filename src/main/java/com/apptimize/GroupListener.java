/*
 * Turns a tag-group change into a full state refresh of the manager.
 */
package com.apptimize;

/** Re-evaluates enrolment when the tag groups change. */
class GroupListener {
    final ExperimentManager manager;

    GroupListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onGroupsChanged() {
        manager.refreshState();
    }
}
