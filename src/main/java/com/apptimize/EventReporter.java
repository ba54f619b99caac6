package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    final String apiKey;
    final String appKey;
    final String userId;
    final WebSocketClient transport;
    private final ExperimentManager experimentManager;
    private final ApiClientManager apiClientManager;
    ActionQueue context;
    private final CircularBuffer<JSONObject> pendingQueue;
    MessageListener listener;
    static final String className = EventReporter.class.getSimpleName();
    private boolean sending = false;
    private boolean paused = true;
    private boolean suspended;
    private boolean shutdownRequested = false;
    private static final String[] strings;

    static {
        // Texts are stored XOR-encoded and decoded once when the class loads
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            strings[index] = new String(chars).intern();
        }
    }

    public EventReporter(String appKey, String userId, String apiKey, String endpoint, SocketConnectionFactory socketFactory, ExperimentManager experimentManager, ApiClientManager apiClientManager, ActionQueue context, boolean suspended) {
        this.pendingQueue = new CircularBuffer<>(10);
        this.appKey = appKey;
        this.userId = userId;
        this.apiKey = apiKey;
        this.transport = new WebSocketClient(endpoint, socketFactory, new TransportCallback(this, null), context);
        this.experimentManager = experimentManager;
        this.apiClientManager = apiClientManager;
        this.context = context;
        this.suspended = suspended;
        experimentManager.addEventListener(new StoreChangeListener(this, null));
        if (debugMode) {
            Config.debugFlag = !Config.debugFlag;
        }
    }

    public synchronized void connect() {
        if (this.shutdownRequested || this.suspended || this.paused) {
            return;
        }
        this.transport.connect();
    }

    synchronized void setSending(boolean sending) {
        this.sending = sending;
    }

    private synchronized boolean isSending() {
        return sending;
    }

    public void register(EventSource source) {
        source.addListener(new SourceListener(this, null));
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            disconnect();
            if (!debugMode) {
                return;
            }
        }
        connectIfAllowed();
    }

    public synchronized void setSuspended(boolean suspended) {
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (suspended) {
            disconnect();
            if (!debugMode) {
                return;
            }
        }
        connectIfAllowed();
    }

    public synchronized void shutdown() {
        this.shutdownRequested = true;
        disconnect();
    }

    private void disconnect() {
        this.transport.disconnect();
    }

    private synchronized void connectIfAllowed() {
        if (this.shutdownRequested || this.suspended || this.paused) {
            return;
        }
        this.transport.connect();
    }

    public void handleMessage(JSONObject jSONObject, ActionQueue context) {
        boolean debug = debugMode;
        String command = jSONObject.optString(strings[33]);
        if (command == null) {
            Log2.error(className, strings[32]);
            this.transport.reset();
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[48])) {
            this.experimentManager.reset();
            if (this.listener != null) {
                this.listener.onChanged();
                if (!debug) {
                    return;
                }
            } else {
                return;
            }
        }
        if (command.equals(strings[21])) {
            logMessage(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[35])) {
            unsupported(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[24])) {
            refreshVariables();
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[41])) {
            return;
        }
        if (command.equals(strings[30])) {
            this.apiClientManager.refresh();
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[34])) {
            if (this.listener == null) {
                Log2.warningLocal(className, strings[20]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onStateMessage(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[22])) {
            if (this.listener == null) {
                Log2.warningLocal(className, strings[37]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onCommandMessage(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[27])) {
            if (this.listener == null) {
                Log2.warningLocal(className, strings[18]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onDataMessage(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[43])) {
            if (this.listener == null) {
                Log2.warningLocal(className, strings[28]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onReportMessage(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[38])) {
            if (this.listener == null) {
                Log2.warningLocal(className, strings[25]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onUpdateMessage(jSONObject);
            this.listener.onChanged();
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[45])) {
            setSending(true);
            DebugLog.enable();
            flushQueue();
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[40])) {
            if (this.listener == null) {
                Log2.warningLocal(className, strings[29]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onResourceMessage(jSONObject);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[31])) {
            try {
                Traceable traceable = Traceable.fromJson(jSONObject.getJSONObject(strings[23]), context);
                this.experimentManager.processExperimentsUpdate(traceable);
                sendTrackedEvents(traceable.getTrackedEvents(), new ConfigSnapshot(this.experimentManager.getAttributesSource(), this.experimentManager.getAllAttributes(), this.experimentManager.getDeviceAttributes(), this.experimentManager.getFeatureFlags(), this.experimentManager.getCustomEvents(), this.experimentManager.getTagGroups(), AppConfig.DEFAULT, -1));
                return;
            } catch (UpdateException e) {
                Log2.warningLocal(className, strings[36], e);
                return;
            } catch (JSONException e2) {
                Log2.warningLocal(className, strings[26], e2);
                if (!debug) {
                    return;
                }
            }
        }
        if (command.equals(strings[39])) {
            sendVariableKeys();
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[47])) {
            // Code 8 shuts the connection down and blocks reconnecting
            if (jSONObject.optInt(strings[17]) == 8) {
                shutdown();
                String endpointInfo = "";
                if (!(strings[46].equals(this.transport.getEndpoint()))) {
                    endpointInfo = strings[15] + this.transport.getEndpoint();
                }
                Log2.errorForcedLocal(className, strings[16] + endpointInfo + strings[42]);
                if (!debug) {
                    return;
                }
            }
            Log2.warningForcedLocal(className, strings[19] + jSONObject);
            this.transport.reset();
            if (!debug) {
                return;
            }
        }
        Log2.warningForcedLocal(className, strings[44] + jSONObject);
        this.transport.reset();
    }

    public boolean isReady() {
        return this.transport.isConnected();
    }

    public void sendMessage(JSONObject jSONObject) {
        JSONObject jSONObject2 = new JSONObject();
        try {
            jSONObject2.put(strings[56], strings[59]);
            jSONObject2.put(strings[57], jSONObject);
            this.transport.send(jSONObject2);
        } catch (JSONException e) {
            Log2.error(className, strings[58], e);
        }
    }

    public void queueOrSend(JSONObject jSONObject) {
        if (isSending()) {
            sendMessage(jSONObject);
            if (!debugMode) {
                return;
            }
        }
        this.pendingQueue.add(jSONObject);
    }

    private void flushQueue() {
        boolean debug = debugMode;
        for (JSONObject message : this.pendingQueue.drain()) {
            sendMessage(message);
            if (debug) {
                return;
            }
        }
    }

    public void logMessage(JSONObject jSONObject) {
        try {
            Log2.infoForcedLocal(className, strings[53] + jSONObject.getString(strings[55]));
        } catch (JSONException e) {
            Log2.error(className, strings[54], e);
        }
    }

    private void unsupported(JSONObject jSONObject) {
        throw new UnsupportedOperationException(strings[60]);
    }

    private void refreshVariables() {
        this.experimentManager.reset();
    }

    public void sendExperimentEvent(String name, EventType target, Map<String, Object> map) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[4], strings[2]);
            jSONObject.put(strings[3], name);
            jSONObject.put(strings[5], target.getKey());
            jSONObject.put(strings[1], new JSONObject(map));
            sendMessage(jSONObject);
        } catch (JSONException e) {
            Log2.error(className, strings[0]);
        }
    }

    public void sendIdentity(String identity) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[49], strings[50]);
            jSONObject.put(strings[52], identity);
            queueOrSend(jSONObject);
        } catch (JSONException e) {
            Log2.error(className, strings[51]);
        }
    }

    public void sendTimestamp(long timestamp) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[8], strings[6]);
            jSONObject.put(strings[10], timestamp);
            queueOrSend(jSONObject);
            DebugLog.logStackTrace(strings[7]);
        } catch (JSONException e) {
            Log2.error(className, strings[9]);
        }
    }

    public void sendTrackedEvents(List<TrackedEvent> list, ConfigSnapshot configSnapshot) {
        boolean debug = debugMode;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[13], strings[12]);
            JSONArray jSONArray = new JSONArray();
            for (TrackedEvent trackedEvent : list) {
                Long timestamp = trackedEvent.getTimestamp();
                if (timestamp != null || debug) {
                    jSONArray.put(new TrackedEventEntry(this, timestamp, trackedEvent, configSnapshot));
                    if (debug) {
                        break;
                    }
                }
            }
            jSONObject.put(strings[11], jSONArray);
            sendMessage(jSONObject);
        } catch (JSONException unused) {
            Log2.error(className, strings[14]);
        }
    }

    public void sendVariableKeys() {
        boolean debug = debugMode;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[67], strings[66]);
            JSONArray jSONArray = new JSONArray();
            for (String key : this.experimentManager.getAttributesFor(AttributeStore.newFilter()).keySet()) {
                jSONArray.put(key);
                if (debug) {
                    break;
                }
            }
            jSONObject.put(strings[68], jSONArray);
            this.transport.send(jSONObject);
        } catch (JSONException unused) {
            Log2.error(className, strings[65]);
        }
    }

    public void sendVariables() {
        boolean debug = debugMode;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[62], strings[63]);
            JSONArray jSONArray = new JSONArray();
            Iterator it = VarRegistry.getRegistry().values().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                for (ApptimizeVar apptimizeVar : (List<ApptimizeVar>) it.next()) {
                    jSONArray.put(new VariableEntry(this, apptimizeVar, Keys.getName(apptimizeVar), Keys.getValue(apptimizeVar)));
                    if (debug) {
                        break;
                    }
                }
                if (debug) {
                    break;
                }
            }
            jSONObject.put(strings[64], jSONArray);
            this.transport.send(jSONObject);
        } catch (JSONException e) {
            Log2.error(className, strings[61]);
        }
    }

    public static boolean debugMode = false;
}
