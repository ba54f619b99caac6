/*
 * Sends named calls through a CallDispatcher. Each report bundles the method name and its
 * arguments with a fixed target name and a checksum read from the ChecksumSource at send time.
 * ReporterBuilder builds it with a dispatcher bound to a registered session.
 */
package com.apptimize;

public class RemoteCaller {

    private ChecksumSource checksumSource;
    private CallDispatcher dispatcher;

    final static String TAG = RemoteCaller.class.getSimpleName();

    RemoteCaller(ChecksumSource checksumSource, CallDispatcher dispatcher) {
        this.checksumSource = checksumSource;
        this.dispatcher = dispatcher;
    }

    // Stored XOR-encoded
    private static final String NAME = decode("");

    public void report(String method, Object... args) {
        // The arguments travel as one Object[] of {method, args}, so args stays a nested array
        // rather than being flattened. The checksum is read again on every call.
        dispatcher.dispatch(NAME, checksumSource.getChecksum(), new Object[]{method, args});
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, so longer strings
     * cycle through the keys. The result is interned.
     */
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
