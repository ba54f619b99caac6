/*
 * For a Traceable event, it attaches a filter wrapping a parameter collector and reports the built
 * settings to the ExperimentConfig before running the callback; runDirect only runs the callback.
 */
package com.apptimize;

public class ExecutionInterceptor implements Interceptor {
    ExperimentConfig  reporter;
    public static boolean       enabled;

    public ExecutionInterceptor(ExperimentConfig reporter) {
        this.reporter = reporter;
    }

    @Override
    public void execute(Event event, SdkTask callback) {
        if (event instanceof Traceable) {
            AppConfigBuilder parametersBuilder = AppConfigBuilder.defaults();
            ((Traceable)event).addFilter(new NodeFilter(new SdkParametersCollector(this, parametersBuilder)));
            // The callback runs only after report returns, so an exception from reporting keeps it
            // from running.
            reporter.report(parametersBuilder.build());
        }
        callback.run();
    }

    @Override
    public void runDirect(Event event, SdkTask callback) {
        callback.run();
    }

}
