/*
 * Callback for a JSON HTTP request that handles each of the four outcomes the same way. It stores
 * the matching RequestOutcome in the shared AtomicReference, calls the ApiClientManager handler
 * for that case and then finishRequest. Because the outcome is set first, a handler that reads the
 * reference already sees the final value. Only the success path passes the urls hash given at
 * construction on to the manager.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class HashedResponseCallback implements HttpCallback<JSONObject> {
   final AtomicReference<RequestOutcome> outcome;
   final String urlsHash;
   final ApiClientManager manager;


   HashedResponseCallback(ApiClientManager manager, AtomicReference<RequestOutcome> outcome, String urlsHash) {
      this.manager = manager;
      this.outcome = outcome;
      this.urlsHash = urlsHash;
   }

   @Override
   public void onSuccess(JSONObject json, HttpURLConnection connection) {
      this.outcome.set(RequestOutcome.SUCCESS);
      this.manager.handleResponse(json, connection, this.urlsHash);
      this.manager.finishRequest();
   }

   @Override
   public void onError(HttpURLConnection connection) {
      this.outcome.set(RequestOutcome.ERROR);
      this.manager.handleError(connection);
      this.manager.finishRequest();
   }

   @Override
   public void onCancel() {
      this.outcome.set(RequestOutcome.CANCELLED);
      this.manager.handleCancel();
      this.manager.finishRequest();
   }

   @Override
   public void onTimeout() {
      this.outcome.set(RequestOutcome.TIMED_OUT);
      this.manager.handleTimeout();
      this.manager.finishRequest();
   }
}
