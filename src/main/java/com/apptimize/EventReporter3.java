package com.apptimize;

public class EventReporter3 {

    private AppContext session;
    private Dispatcher2 dispatcher;

    final static String TAG = EventReporter3.class.getSimpleName();

    EventReporter3(AppContext session, Dispatcher2 dispatcher) {
        this.session = session;
        this.dispatcher = dispatcher;
    }

    // Stored XOR-encoded
    private static final String NAME = decode("");

    public void report(String eventName, Object... key) {
        dispatcher.dispatch(NAME, session.getId(), new Object[]{eventName, key});
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
