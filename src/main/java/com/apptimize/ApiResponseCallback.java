/*
 * Runs after the response processor has finished, and tells the owning manager that its fetch is
 * done, passing true.
 */
package com.apptimize;

class ApiResponseCallback extends SdkTask {
    final ApiResponseTask apiResponseTask;

    ApiResponseCallback(ApiResponseTask apiResponseTask) {
        this.apiResponseTask = apiResponseTask;
    }

    @Override
    public void run() {
        ApiClientManager.onFetchFinished(this.apiResponseTask.manager, true);
    }
}
