package com.apptimize;

class EventListener extends ConfigRuleHandler {
    final ExecutionInterceptor interceptor;
    final AppConfigBuilder newSdkParametersBuilder;

    EventListener(final ExecutionInterceptor interceptor, final AppConfigBuilder newSdkParametersBuilder) {
        super();
        final boolean flag = ExecutionInterceptor.enabled;
        this.interceptor = interceptor;
        this.newSdkParametersBuilder = newSdkParametersBuilder;
        if (Task2.toggle) {
            ExecutionInterceptor.enabled = !flag;
        }
    }

    @Override
    public boolean onEvent(final ConfigRule rule) {
        final boolean flag = ExecutionInterceptor.enabled;
        this.newSdkParametersBuilder.merge(rule.getSdkParameters());
        if (flag) {
            Task2.toggle = !Task2.toggle;
        }
        return true;
    }
}
