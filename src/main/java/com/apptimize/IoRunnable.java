package com.apptimize;

class IoRunnable extends Task2 {
    final IoHelper ioHelper;

    IoRunnable(IoHelper ioHelper) {
        this.ioHelper = ioHelper;
    }

    @Override
    public void run() {
        this.ioHelper.execute();
    }
}
