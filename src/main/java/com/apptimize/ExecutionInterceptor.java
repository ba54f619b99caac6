package com.apptimize;

public class ExecutionInterceptor implements Interceptor {
    ExperimentConfig  reporter;
    public static boolean       enabled;

    public ExecutionInterceptor(ExperimentConfig reporter) {
        this.reporter = reporter;
    }

    @Override
    public void execute(Event builder, Task2 callback) {
        if (builder instanceof Traceable) {
            AppConfigBuilder logBuilder = AppConfigBuilder.defaults();
            ((Traceable)builder).addFilter(new EventFilter(new EventListener(this, logBuilder)));
            reporter.report(logBuilder.build());
        }
        callback.run();
    }

    @Override
    public void runDirect(Event event, Task2 callback) {
        callback.run();
    }

}
