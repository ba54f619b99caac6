package com.apptimize;

public class ExecutionInterceptor implements Interceptor {
    EventReporter2  reporter;
    public static boolean       enabled;

    public ExecutionInterceptor(EventReporter2 reporter) {
        this.reporter = reporter;
    }

    @Override
    public void execute(Event builder, Task2 callback) {
        if (builder instanceof Traceable) {
            ConfigBuilder2 logBuilder = ConfigBuilder2.defaults();
            ((Traceable)builder).addFilter(new EventFilter(new SdkParametersListener(this, logBuilder)));
            reporter.report(logBuilder.build());
        }
        callback.run();
    }

    @Override
    public void runDirect(Event event, Task2 callback) {
        callback.run();
    }

}
