/*
 * Owns one TCP socket and its data streams, writing raw bytes and turning incoming bytes into
 * whole JSON object strings reported through a SocketCallback. write and read do nothing until
 * connect has created the streams, and read then blocks until the stream ends. disconnect closes
 * the streams and socket, calls the callback's disconnect and clears the fields, after which
 * isConnected returns false.
 */
package com.evtenor.app.camorama.localtask.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketBase {

    private Socket mSocket = null;// socket
    private DataOutputStream out = null;
    private DataInputStream in = null;
    private SocketCallback callback = null;
    /**
     * Milliseconds, used only as the connect timeout and not for reads; setTimeOut affects later
     * connect calls.
     */
    private int timeOut = 15 * 1000;


    public SocketBase(SocketCallback back) {
        this.callback = back;
    }

    public void setSocketListener(SocketCallback socketback) {
        this.callback = socketback;
    }

    public void connect(String ip, int port) throws Exception {
        mSocket = new Socket();
        InetSocketAddress inetSocketAddress = new InetSocketAddress(ip,port);
        // Throws if no connection is made within timeOut ms, and connected() is then not called.
        mSocket.connect(inetSocketAddress, timeOut);
        if (mSocket.isConnected()) {
            out = new DataOutputStream(mSocket.getOutputStream());
            in = new DataInputStream(mSocket.getInputStream());
            if (callback != null) {
                // Called on the connecting thread once the streams exist, so the callback can
                // write data at once.
                callback.connected();


            }

        }
    }


    public void setTimeOut(int time) {
        timeOut = time;
    }

    public boolean isConnected() {
        if (mSocket != null) {
            return mSocket.isConnected();
        }
        return false;
    }

    /**
     * 发送数据
     */
    public void write(byte[] buffer) throws IOException {
        if (out != null) {
            out.write(buffer);
            out.flush();

        }

    }

    public void disconnect() {
        try {
            if (mSocket != null) {
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }



                mSocket.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally so the callback hears of the disconnect even when closing throws.
            if (callback != null) {
                callback.disconnect();
            }
            out = null;
            in = null;
            mSocket = null;
        }
    }

    /**
     * 读取数据
     *
     * @throws java.io.IOException
     */
    public void read() throws IOException {
        if (in != null) {
            // Replies are JSON objects with no separator: bytes are gathered across reads and
            // each object is handed on once its outer braces close, so a long reply or several
            // replies in one chunk each arrive whole.
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int depth = 0;
            boolean quoted = false, escaped = false;
            // read returns -1 at end of stream, which ends the loop; an IOException goes to the
            // caller, and bytes of an unfinished object are dropped.
            while ((len = in.read(buffer)) > 0) {
                for (int i = 0; i < len; i++) {
                    byte b = buffer[i];
                    message.write(b);
                    // A backslash inside a string marks the next byte as escaped, so \" does not
                    // end the string, and braces inside strings leave depth alone: {"a":"}"}
                    // reaches depth 0 only at its last byte.
                    if (escaped) {
                        escaped = false;
                    } else if (quoted) {
                        escaped = b == '\\';
                        quoted = b != '"';
                    } else if (b == '"') {
                        quoted = true;
                    } else if (b == '{') {
                        depth++;
                    } else if (b == '}' && --depth == 0) {
                        if (callback != null) {
                            callback.receive(message.toString());
                        }
                        message.reset();
                    }
                }
            }
        }
    }
}
