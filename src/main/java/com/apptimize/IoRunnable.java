package com.apptimize;

class IoRunnable extends Task2 {
    final Callback ioHelper;

    IoRunnable(Callback ioHelper) {
        this.ioHelper = ioHelper;
    }

    @Override
    public void run() {
        this.ioHelper.execute();
    }
}
