/*
 * Adapts socket events to a WebSocketClient. Open, text, binary and close events map one to one,
 * and the close code is dropped. A failure reports the error first and then a disconnect, in that
 * order.
 */
package com.apptimize;

/*package*/ class WebSocketForwarder implements SocketListener {
    private final WebSocketClient webSocket;

    WebSocketForwarder(WebSocketClient webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void onOpen() {
        webSocket.onConnected();
    }

    @Override
    public void onText(String message) {
        webSocket.onTextMessage(message);
    }

    @Override
    public void onBinary(byte[] message) {
        webSocket.onBinaryMessage(message);
    }

    @Override
    public void onClosed(int code, String reason) {
        webSocket.onClosed(reason);
    }

    @Override
    public void onFailure(Exception e) {
        webSocket.onError(e);
        webSocket.onDisconnected();
    }

}
