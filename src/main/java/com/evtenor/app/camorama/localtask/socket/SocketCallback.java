/*
 * Event hooks for connecting, each complete received message, disconnecting, exhausted retries and
 * a started session.
 */
package com.evtenor.app.camorama.localtask.socket;

public interface SocketCallback {

    public void connected();

    public void receive(String message);

    public void disconnect();

    public void retryConnectFailed();

    public void startSessionSuccess(int token);
}
