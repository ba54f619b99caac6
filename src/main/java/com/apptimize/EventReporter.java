/*
 * Manages one reporting connection between the SDK and a remote endpoint, through a
 * WebSocketClient built in the constructor. Whether it may connect is gated by three flags:
 * paused, suspended and shutdownRequested. Every path that connects checks all three, so the
 * transport opens only after setPaused(false) with no suspension and no shutdown. Incoming
 * messages reach handleMessage, which dispatches on a command field to the experiment manager, the
 * API client manager or the registered MessageListener. Outgoing messages either go straight to
 * the transport or wait in a small buffer until a server command turns on sending and flushes it.
 */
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
    /**
     * Holds messages from queueOrSend while sending is off, with a capacity of 10; only flushQueue
     * empties it.
     */
    private final CircularBuffer<JSONObject> pendingQueue;
    MessageListener listener;
    static final String className = EventReporter.class.getSimpleName();
    /**
     * Stays false until handleMessage receives the command that calls setSending(true), so queued
     * messages are held until the server asks for them.
     */
    private boolean sending = false;
    /**
     * Starts true, so connect() does nothing until setPaused(false) is called.
     */
    private boolean paused = true;
    private boolean suspended;
    private boolean shutdownRequested = false;
    /**
     * Lookup table of decoded texts, indexed by position in handleMessage and the send methods;
     * shifting entries in the encoded array changes every index that follows.
     */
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
        // Each character is XORed with one of five masks chosen by its position modulo 5, so the
        // mask sequence repeats every five characters; the results are interned.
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

    /**
     * Only wires things up and opens no connection: the transport gets a TransportCallback bound
     * to this reporter, and a StoreChangeListener is registered on the experiment manager.
     */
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

    /**
     * Connects only when shutdownRequested, suspended and paused are all false; it uses the same
     * guard as connectIfAllowed.
     */
    public synchronized void connect() {
        if (this.shutdownRequested || this.suspended || this.paused) {
            return;
        }
        this.transport.connect();
    }

    /**
     * Synchronized together with isSending, so a change made while handling a message is seen by
     * queueOrSend on other threads.
     */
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

    /**
     * Pausing always disconnects; unpausing tries to connect, which still does nothing if the
     * reporter is suspended or shut down.
     */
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
        // A repeated call with the same value returns early and neither disconnects nor
        // reconnects.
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

    /**
     * shutdownRequested is set only here and never cleared, so after this call neither connect nor
     * connectIfAllowed opens the transport again.
     */
    public synchronized void shutdown() {
        this.shutdownRequested = true;
        disconnect();
    }

    /**
     * Called only from synchronized methods, so it runs under the reporter's lock even though it
     * is not synchronized itself.
     */
    private void disconnect() {
        this.transport.disconnect();
    }

    private synchronized void connectIfAllowed() {
        if (this.shutdownRequested || this.suspended || this.paused) {
            return;
        }
        this.transport.connect();
    }

    /**
     * Reads the command field and tests it against table entries in a fixed order. With debugMode
     * false, the first matching branch acts and returns. A command that matches nothing reaches
     * the end, where it is logged with the whole message and the transport is reset.
     */
    public void handleMessage(JSONObject message, ActionQueue context) {
        boolean debug = debugMode;
        String command = message.optString(strings[33]);
        if (command == null) {
            SdkLog.error(className, strings[32]);
            this.transport.reset();
            if (!debug) {
                return;
            }
        }
        // Resets the experiment manager and then notifies the listener if there is one; with no
        // listener it returns straight after the reset.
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
            logMessage(message);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[35])) {
            unsupported(message);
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
        // This command is accepted and ignored.
        if (command.equals(strings[41])) {
            return;
        }
        if (command.equals(strings[30])) {
            this.apiClientManager.refresh();
            if (!debug) {
                return;
            }
        }
        // For each command dispatched to the listener, a missing listener produces only a local
        // warning and the message is dropped.
        if (command.equals(strings[34])) {
            if (this.listener == null) {
                SdkLog.warningLocal(className, strings[20]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onStateMessage(message);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[22])) {
            if (this.listener == null) {
                SdkLog.warningLocal(className, strings[37]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onCommandMessage(message);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[27])) {
            if (this.listener == null) {
                SdkLog.warningLocal(className, strings[18]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onDataMessage(message);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[43])) {
            if (this.listener == null) {
                SdkLog.warningLocal(className, strings[28]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onReportMessage(message);
            if (!debug) {
                return;
            }
        }
        if (command.equals(strings[38])) {
            if (this.listener == null) {
                SdkLog.warningLocal(className, strings[25]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onUpdateMessage(message);
            // An update also triggers onChanged, so the listener reacts as it does after a reset.
            this.listener.onChanged();
            if (!debug) {
                return;
            }
        }
        // Turns on direct sending and debug logging, then sends everything buffered while sending
        // was off.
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
                SdkLog.warningLocal(className, strings[29]);
                if (!debug) {
                    return;
                }
            }
            this.listener.onResourceMessage(message);
            if (!debug) {
                return;
            }
        }
        // Parses the nested object with the ActionQueue passed to this call, not the field, and
        // applies it as an experiments update. It then reports the update's tracked events with a
        // snapshot of the manager's current attributes, flags, events and tag groups. An
        // UpdateException is logged and ends handling.
        if (command.equals(strings[31])) {
            try {
                Traceable traceable = Traceable.fromJson(message.getJSONObject(strings[23]), context);
                this.experimentManager.processExperimentsUpdate(traceable);
                sendTrackedEvents(traceable.getTrackedEvents(), new ConfigSnapshot(this.experimentManager.getAttributesSource(), this.experimentManager.getAllAttributes(), this.experimentManager.getDeviceAttributes(), this.experimentManager.getFeatureFlags(), this.experimentManager.getCustomEvents(), this.experimentManager.getTagGroups(), AppConfig.DEFAULT, -1));
                return;
            } catch (UpdateException e) {
                SdkLog.warningLocal(className, strings[36], e);
                return;
            } catch (JSONException e2) {
                SdkLog.warningLocal(className, strings[26], e2);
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
            if (message.optInt(strings[17]) == 8) {
                shutdown();
                // The endpoint is named in the error only when it differs from the table's entry
                // 46.
                String endpointInfo = "";
                if (!(strings[46].equals(this.transport.getEndpoint()))) {
                    endpointInfo = strings[15] + this.transport.getEndpoint();
                }
                SdkLog.errorForcedLocal(className, strings[16] + endpointInfo + strings[42]);
                if (!debug) {
                    return;
                }
            }
            // Any other code for this command, or code 8 in debug mode, is logged and the
            // transport is reset.
            SdkLog.warningForcedLocal(className, strings[19] + message);
            this.transport.reset();
            if (!debug) {
                return;
            }
        }
        SdkLog.warningForcedLocal(className, strings[44] + message);
        this.transport.reset();
    }

    public boolean isReady() {
        return this.transport.isConnected();
    }

    /**
     * Wraps the payload in an envelope holding a fixed type value and the message, and sends it at
     * once whatever the sending flag says. A JSONException is logged and nothing is sent.
     */
    public void sendMessage(JSONObject message) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put(strings[56], strings[59]);
            envelope.put(strings[57], message);
            this.transport.send(envelope);
        } catch (JSONException e) {
            SdkLog.error(className, strings[58], e);
        }
    }

    /**
     * Sends now when sending is on, otherwise buffers the message. Identity and variable-access
     * messages use this path, while experiment and tracked-event messages call sendMessage
     * directly and are never held back.
     */
    public void queueOrSend(JSONObject message) {
        if (isSending()) {
            sendMessage(message);
            if (!debugMode) {
                return;
            }
        }
        this.pendingQueue.add(message);
    }

    /**
     * Drains the buffer and sends its messages in the order the buffer returns them.
     */
    private void flushQueue() {
        boolean debug = debugMode;
        for (JSONObject message : this.pendingQueue.drain()) {
            sendMessage(message);
            if (debug) {
                return;
            }
        }
    }

    public void logMessage(JSONObject message) {
        try {
            SdkLog.infoForcedLocal(className, strings[53] + message.getString(strings[55]));
        } catch (JSONException e) {
            SdkLog.error(className, strings[54], e);
        }
    }

    /**
     * Always throws, so the exception propagates out of handleMessage to whoever delivered the
     * message.
     */
    private void unsupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[60]);
    }

    /**
     * Does the same reset as the reset command but does not notify the listener.
     */
    private void refreshVariables() {
        this.experimentManager.reset();
    }

    /**
     * Builds a message from the event name, the target type's key and the map as a JSON object,
     * and sends it enveloped without buffering.
     */
    public void sendExperimentEvent(String name, EventType target, Map<String, Object> map) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[4], strings[2]);
            message.put(strings[3], name);
            message.put(strings[5], target.getKey());
            message.put(strings[1], new JSONObject(map));
            sendMessage(message);
        } catch (JSONException e) {
            SdkLog.error(className, strings[0]);
        }
    }

    public void sendIdentity(String identity) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[49], strings[50]);
            message.put(strings[52], identity);
            queueOrSend(message);
        } catch (JSONException e) {
            SdkLog.error(className, strings[51]);
        }
    }

    /**
     * The stack trace is logged after the message is queued or sent.
     */
    public void sendVariableAccessed(long testId) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[8], strings[6]);
            message.put(strings[10], testId);
            queueOrSend(message);
            DebugLog.logStackTrace(strings[7]);
        } catch (JSONException e) {
            SdkLog.error(className, strings[9]);
        }
    }

    /**
     * Without debug mode, events whose id is null are skipped and each remaining event becomes a
     * TrackedEventEntry that shares the same snapshot. An empty or fully skipped list still sends
     * a message with an empty array.
     */
    public void sendTrackedEvents(List<TrackedEvent> list, ConfigSnapshot configSnapshot) {
        boolean debug = debugMode;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[13], strings[12]);
            JSONArray items = new JSONArray();
            for (TrackedEvent trackedEvent : list) {
                Long id = trackedEvent.getId();
                if (id != null || debug) {
                    items.put(new TrackedEventEntry(this, id, trackedEvent, configSnapshot));
                    if (debug) {
                        break;
                    }
                }
            }
            message.put(strings[11], items);
            sendMessage(message);
        } catch (JSONException unused) {
            SdkLog.error(className, strings[14]);
        }
    }

    /**
     * Sends the keys of all attributes matched by a new filter straight to the transport, without
     * the sendMessage envelope and whatever the sending flag says.
     */
    public void sendVariableKeys() {
        boolean debug = debugMode;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[67], strings[66]);
            JSONArray items = new JSONArray();
            for (String key : this.experimentManager.getAttributesFor(AttributeStore.newFilter()).keySet()) {
                items.put(key);
                if (debug) {
                    break;
                }
            }
            message.put(strings[68], items);
            this.transport.send(message);
        } catch (JSONException unused) {
            SdkLog.error(className, strings[65]);
        }
    }

    /**
     * Flattens the registry's lists into one array, one VariableEntry per variable with its name
     * and value taken through Keys, and sends it unwrapped, like sendVariableKeys.
     */
    public void sendVariables() {
        boolean debug = debugMode;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[62], strings[63]);
            JSONArray items = new JSONArray();
            Iterator it = VarRegistry.getRegistry().values().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                for (ApptimizeVar apptimizeVar : (List<ApptimizeVar>) it.next()) {
                    items.put(new VariableEntry(this, apptimizeVar, Keys.getName(apptimizeVar), Keys.getValue(apptimizeVar)));
                    if (debug) {
                        break;
                    }
                }
                if (debug) {
                    break;
                }
            }
            message.put(strings[64], items);
            this.transport.send(message);
        } catch (JSONException e) {
            SdkLog.error(className, strings[61]);
        }
    }

    /**
     * Read by most methods. Several copy it into a local at the start, so one call uses a single
     * value even if it changes meanwhile.
     */
    public static boolean debugMode = false;
}
