/*
 * Remembers the last non-null name and posts a NAME_UPDATE event carrying it. The secret is sent
 * as is when empty and otherwise passed through StreamUtils.rsaEncrypt.
 */
package com.apptimize;

class NameUpdater {

    public String name;

    final private ClientConfig config;

    NameUpdater(ClientConfig config) {
        this.config = config;
        this.name = null;
    }

    /**
     * A null name returns before any state change or event. A null secret is not equal to the
     * empty string, so it goes to rsaEncrypt.
     */
    public void setName(String name, String secret) {
        if (name == null)
            return;

        this.name = name;

        final String b64Secret;
        if ("".equals(secret)) {
            b64Secret= "";
        } else {
            b64Secret = StreamUtils.rsaEncrypt(secret);
        }

        config.post(EventType.NAME_UPDATE, new NameUpdatePayload(this, name, b64Secret));
    }

}
