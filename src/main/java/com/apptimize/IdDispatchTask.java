package com.apptimize;

final class IdDispatchTask extends SdkTask {
    final String id;

    IdDispatchTask(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(new IdAction(this));
    }
}
