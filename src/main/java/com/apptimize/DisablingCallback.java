package com.apptimize;

/**
 * Callback that sets the host's active state to false
 */
class DisablingCallback implements Callback {
    final ViewHost host;

    DisablingCallback(ViewHost host) {
        this.host = host;
    }

    @Override
    public void execute() {
        ViewHost.setActive(host, false);
    }

}
