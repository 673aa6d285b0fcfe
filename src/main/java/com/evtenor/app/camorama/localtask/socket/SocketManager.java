/*
 * Holds a SocketConnect to Constants.IP on port 17878, built lazily by sharedSocketManager. It
 * also holds the session token that SocketConnect's receive handler writes here, -1 at start.
 * startConnect runs the connection on a new thread, sendMessage queues the string's bytes and
 * stopConnect ends the session.
 */
package com.evtenor.app.camorama.localtask.socket;

import com.evtenor.app.camorama.general.Constants;

public class SocketManager {
    public int token = -1;
    private SocketConnect socketConnect = null;
    public static SocketManager mSocketManager = null;

    public SocketManager(String ip, int port) {

        // setSocketListener must run before startConnect, or no session is started.
        socketConnect = new SocketConnect(null);
        socketConnect.setRemoteAddress(ip, port);


    }

    public void setSocketListener(SocketCallback callback) {
        socketConnect.setSocketListener(callback);

    }

    public static SocketManager sharedSocketManager() {
        if (mSocketManager == null) {
            mSocketManager = new SocketManager(Constants.IP, 17878);
        }
        return mSocketManager;
    }

    public void startConnect() {
        Thread read_thread = new Thread(socketConnect);
        read_thread.start();

    }

    public void stopConnect() {
        socketConnect.disconnect();

    }
    public void sendMessage(String msg){

        socketConnect.write(msg.getBytes());
    }
}
