/*
 * Listens for finished experiment processing and pushes the config's change records for the
 * current ids into its ViewHost. As the host's Settings, it logs each applied change id and label
 * at verbose level.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hands the visual change records of the variants the user is enrolled in to the view host
 * each time the metadata has been processed; the host applies them to started activities.
 */
final class VariantChanges implements Apptimize.OnExperimentsProcessedListener, ViewHost.Settings {
    private static final String TAG = VariantChanges.class.getSimpleName();

    private final ExperimentManager experiments;
    final ViewHost host = new ViewHost(this);

    VariantChanges(ExperimentManager experiments) {
        this.experiments = experiments;
    }

    @Override
    public void onExperimentsProcessed() {
        ExperimentSnapshot state = experiments.getExperimentState();
        Traceable metadata = state == null ? null : state.getConfig();
        try {
            // With no state or no config an empty array is passed, which clears the host's change
            // set. On a JSONException the host keeps the set it had, because parsing fails before
            // the new snapshot is stored.
            host.setChanges(metadata == null ? new JSONArray() : metadata.getChanges(state.getEntriesFor(state.getIds())));
        } catch (JSONException e) {
            SdkLog.error(TAG, "Bad visual change in the metadata", e);
        }
    }

    /** A change record with this target id was applied to a view. */
    @Override
    public void setId(long id) {
        SdkLog.verbose(TAG, "Visual change applied: " + id);
    }

    @Override
    public void setLabel(String label) {
        SdkLog.verbose(TAG, "Visual change label: " + label);
    }
}
