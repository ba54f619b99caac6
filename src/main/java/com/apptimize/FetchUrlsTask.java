/*
 * Starts one request per URL through the API client. For each URL it logs the URL with a prefix
 * and tells the manager that a request is beginning before it issues the request. Each request
 * gets a FetchUrlsCallback built on this task, which gives the callback access to the manager and
 * the URL hash.
 */
package com.apptimize;

import java.util.List;

class FetchUrlsTask extends SdkTask {
    private static final String prefix;

    final ApiClient apiClient;
    final ApiClientManager manager;
    final List<String> urls;
    final String urlsHash;

    // XOR-decodes the string constant.
    static {
        char[] toCharArray = "".toCharArray();
        for (int i = 0; i < toCharArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 114;
                    break;
            }
            toCharArray[i] = (char) (toCharArray[i] ^ key);
        }
        prefix = new String(toCharArray).intern();
    }

    FetchUrlsTask(ApiClientManager apiClientManager, List<String> urls, ApiClient apiClient, String urlsHash) {
        this.manager = apiClientManager;
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // Read once before the loop. When it is true, only the first URL is requested and the rest
        // are skipped.
        boolean flowFlag = BuildFlags.flowFlag;
        for (String url : this.urls) {
            SdkLog.verboseForced(ApiClientManager.TAG, prefix + url);
            // Called before request, so the manager learns of each request before any callback
            // from that request can run. An empty URL list starts no requests.
            this.manager.beginRequest();
            this.apiClient.request(url, "", new FetchUrlsCallback(this));
            if (flowFlag) {
                break;
            }
        }
    }
}
