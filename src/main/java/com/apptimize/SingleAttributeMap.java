/*
 * HashMap preloaded with a single name-to-value entry; it still accepts more puts.
 */
package com.apptimize;

import java.util.HashMap;

/** A one-entry attribute map. */
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager manager, String name, Object value) {
        put(name, value);
    }
}
