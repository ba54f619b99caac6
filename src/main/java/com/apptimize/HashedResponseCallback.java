package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class HashedResponseCallback implements HttpCallback<JSONObject> {
   final AtomicReference success;
   final String urlsHash;
   final ApiClientManager manager;


   HashedResponseCallback(ApiClientManager manager, AtomicReference success, String urlsHash) {
      this.manager = manager;
      this.success = success;
      this.urlsHash = urlsHash;
   }

   @Override
   public void onSuccess(JSONObject json, HttpURLConnection connection) {
      this.success.set(RequestOutcome.SUCCESS);
      this.manager.handleResponse(json, connection, this.urlsHash);
      this.manager.finishRequest();
   }

   @Override
   public void onError(HttpURLConnection connection) {
      this.success.set(RequestOutcome.ERROR);
      this.manager.handleError(connection);
      this.manager.finishRequest();
   }

   @Override
   public void onCancel() {
      this.success.set(RequestOutcome.CANCELLED);
      this.manager.handleCancel();
      this.manager.finishRequest();
   }

   @Override
   public void onTimeout() {
      this.success.set(RequestOutcome.TIMED_OUT);
      this.manager.handleTimeout();
      this.manager.finishRequest();
   }
}
