/*
 * Merges each config rule's SDK parameters into a builder shared with the creator, so the builder
 * collects parameters across every rule passed to onConfigRule. Construction and each call may
 * also flip the process-wide statics ExecutionInterceptor.enabled and SdkTask.toggle, which the
 * two steps read from each other.
 */
package com.apptimize;

class SdkParametersCollector extends ConfigRuleHandler {
    final ExecutionInterceptor interceptor;
    final AppConfigBuilder newSdkParametersBuilder;

    SdkParametersCollector(final ExecutionInterceptor interceptor, final AppConfigBuilder newSdkParametersBuilder) {
        super();
        final boolean flag = ExecutionInterceptor.enabled;
        this.interceptor = interceptor;
        this.newSdkParametersBuilder = newSdkParametersBuilder;
        if (SdkTask.toggle) {
            ExecutionInterceptor.enabled = !flag;
        }
    }

    @Override
    public boolean onConfigRule(final ConfigRule rule) {
        final boolean flag = ExecutionInterceptor.enabled;
        this.newSdkParametersBuilder.merge(rule.getSdkParameters());
        if (flag) {
            SdkTask.toggle = !SdkTask.toggle;
        }
        return true;
    }
}
