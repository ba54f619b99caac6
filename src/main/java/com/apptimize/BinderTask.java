/*
 * Supplies the binder of the given service's messenger, read when compute runs rather than when
 * the task is built.
 */
package com.apptimize;

import android.os.IBinder;

class BinderTask extends SafeTask<IBinder> {
  final ApptimizeService service;

  BinderTask(ApptimizeService service) {
    this.service = service;
  }

  @Override
  public IBinder compute() {
    return this.service.messenger.getBinder();
  }
}
