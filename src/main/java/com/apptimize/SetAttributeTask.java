package com.apptimize;

import java.util.HashMap;

/** A one-entry attribute map. */
class SetAttributeTask extends HashMap<String, Object> {
    SetAttributeTask(ExperimentManager manager, String name, Object value) {
        put(name, value);
    }
}
