/*
 * Forwards an id and a label to the settings of the wrapped ViewHost; a null id is ignored, while
 * a null label is passed through.
 */
package com.apptimize;

public class ConfigSetter {

    final ViewHost host;

    public ConfigSetter(ViewHost host) {
        this.host = host;
    }

    @SuppressWarnings("unused")
    public void setId(Long id) {
        if (id != null) host.settings.setId(id.longValue());
    }

    @SuppressWarnings("unused")
    public void setLabel(String label) {
        host.settings.setLabel(label);
    }

}
