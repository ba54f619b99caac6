package com.apptimize;

final class PersistIfNeededTask extends Task2 {
    final ApptimizeContext env;
    final Persister persister;

    PersistIfNeededTask(ApptimizeContext apptimizeContext, Persister persister) {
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
