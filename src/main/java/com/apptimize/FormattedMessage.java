/*
 * Keeps a format string together with the argument array meant for it.
 */
package com.apptimize;

class FormattedMessage {

    private String format;
    private Object[] args;

    public FormattedMessage(String format, Object[] args) {
        this.format = format;
        this.args = args;
    }
}
