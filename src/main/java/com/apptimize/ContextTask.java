package com.apptimize;

final class ContextTask extends DebugFlags2<SdkContext> {
  @Override
  public SdkContext compute() {
    ClientConfig config = new ClientConfig();
    SdkContext sdkContext = new SdkContext(config, new TaskScheduler(), new EventSender(config));
    Initializer.initialize(sdkContext.getStorage());
    PreferenceStore.attach(sdkContext);
    return sdkContext;
  }
}
