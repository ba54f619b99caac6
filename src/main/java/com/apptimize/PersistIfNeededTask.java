package com.apptimize;

final class PersistIfNeededTask extends Task2 {
    final ActionQueue env;
    final Persister persister;

    PersistIfNeededTask(ActionQueue apptimizeContext, Persister persister) {
        this.env = apptimizeContext;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (this.env.getSender().isPrimary()) {
            this.persister.persist();
        }
    }
}
