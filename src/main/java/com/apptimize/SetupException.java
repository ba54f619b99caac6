package com.apptimize;

class SetupException extends Exception {
    final ApiClient2 apiClient;

    SetupException(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }
}
