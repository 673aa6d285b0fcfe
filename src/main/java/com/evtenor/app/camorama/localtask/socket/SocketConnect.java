/*
 * Keeps a TCP session to one address. run connects with retries, starts a writer thread and reads
 * until the link ends, then stops the writer and closes the socket without reconnecting. Outgoing
 * bytes go into a static queue that the inner writer drains while isWrite is true.
 * setRemoteAddress must precede run. setSocketListener installs the SocketBase callback that
 * starts a session after each connect, stores the session token in the shared SocketManager,
 * restarts the session on rval -4 and forwards other replies.
 */
package com.evtenor.app.camorama.localtask.socket;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnect implements Runnable {
    private SocketBase mSocket = null;

    private WriteRunnable writeRunnable = null;
    private String ip = null;// 地址
    private int port = -1; // 端口号
    private boolean isConnect = false;// 是否连接
    private boolean isWrite = false; // 是否写线程开始

    private SocketCallback socketCallBack = null; // socket的回调函数

    /**
     * Static, so queued messages are shared by all instances and survive a disconnect; anything
     * written before connecting is sent once a writer runs.
     */
    private static final Vector<byte[]> datas = new Vector<byte[]>();

    /**
     * Starts at -1 and is raised after each failed connect; see the retry check in run.
     */
    private int retryCount = -1; // 重连次数

    public SocketConnect(SocketCallback callback) {
        mSocket = new SocketBase(callback);
        writeRunnable = new WriteRunnable();
    }

    public void setSocketListener(SocketCallback back) {
        socketCallBack = back;
        mSocket.setSocketListener(new SocketCallback() {
            @Override
            public void startSessionSuccess(int token) {
                SocketManager.sharedSocketManager().token = token;
            }

            @Override
            public void retryConnectFailed() {
                if (socketCallBack != null) {
                    socketCallBack.retryConnectFailed();
                }
            }

            @Override
            public void receive(String message) {
                if (message == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String msg_id = jsonObject.optString("msg_id");
                    // The token is stored even when no outer callback is set, e.g.
                    // {"msg_id":257,"rval":0,"param":"5"} sets it to 5.
                    if (msg_id.equals("257") && jsonObject.getInt("rval") == 0) {
                        String param = jsonObject.optString("param");
                        SocketManager.sharedSocketManager().token = Integer.parseInt(param);
                    }

                    if (socketCallBack != null) {
                        if (msg_id.equals("257") && jsonObject.getInt("rval") == 0) {
                            String param = jsonObject.optString("param");
                            socketCallBack.startSessionSuccess(Integer.parseInt(param));
                        } else if (jsonObject.has("rval") && jsonObject.getInt("rval") == -4) {
                            // 会话失效，重新开始会话
                            JSONObject jsonObject1 = new JSONObject();
                            try {
                                jsonObject1.putOpt("msg_id", 257);
                                jsonObject1.putOpt("token", 0);
                                write(jsonObject1.toString().getBytes());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Reached by any reply other than a successful msg 257 or an rval of
                            // -4, including replies without rval.
                            socketCallBack.receive(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void disconnect() {
                if (socketCallBack != null) {
                    socketCallBack.disconnect();
                }
            }

            @Override
            public void connected() {
                // 连接成功后开始会话
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("msg_id", 257);
                    jsonObject.putOpt("token", 0);
                    // This write only queues the message; the writer thread starts after connect
                    // returns and then sends it.
                    write(jsonObject.toString().getBytes());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public SocketBase getSocket() {
        return mSocket;
    }

    @Override
    public void run() {
        // Thrown before any connect when setRemoteAddress has not run.
        if (ip == null || port == -1) {
            throw new NullPointerException("not set address");
        }
        isConnect = true;
        while (isConnect) {
            synchronized (this) {
                try {
                    mSocket.connect(ip, port);
                    isConnect = false;

                } catch (Exception e1) {
                    try {
                        // 关闭连接
                        mSocket.disconnect();
                        // wait releases this lock, so disconnect() can enter and notify to end the
                        // 3 s pause early; with isConnect false the loop then ends.
                        wait(1000*3);
                        // 重试次数加1
                        retryCount++;
                        // retryCount goes 0, 1, 2, 3 on the first four failures, each followed by
                        // another try; the fifth failure reaches 4, so the outer callback hears
                        // retryConnectFailed after five attempts.
                        if (retryCount < 4) {
                            // 再次重新连接
                            continue;
                        }
                        if (socketCallBack != null) {
                            socketCallBack.retryConnectFailed();
                        }
                        disconnect(); // 断开
                        retryCount = -1;
                        break;
                    } catch (InterruptedException e) {
                        // An interrupted pause retries without counting the attempt.
                        continue;
                    }
                }
                // Only a successful connect gets here, so the count restarts for the next run.
                retryCount = -1;
            }

            // 启动写线程
            isWrite = true;
            Thread write_thread = new Thread(writeRunnable);
            write_thread.start();
            try {
                // 读数据
                mSocket.read();

            } catch (Exception e) {

            } finally {
                // 关闭
                writeRunnable.stop();

                // Runs however read ends, and also triggers the callback's disconnect.
                mSocket.disconnect();
            }
        }
    }

    /**
     * 断开连接 1.关闭读写线程 2.断开连接 3.回调活动
     */
    public synchronized void disconnect() {
        isConnect = false;
        //唤醒等待重连的线程
        notify();

        //关闭读写线程及连接
        resetConnect();
    }

    public void resetConnect() {
        //关闭写线程
        writeRunnable.stop();
        //关闭socket资源
        mSocket.disconnect();
    }

    /**
     * 发送消息
     */
    public void write(byte[] msg) {
        writeRunnable.write(msg);
    }

    /**
     * 设置连接地址
     *
     * @param ip
     * @param port
     */
    public void setRemoteAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * 写线程
     */
    private class WriteRunnable implements Runnable {
        public WriteRunnable() {
        }

        @Override
        public void run() {
            while (isWrite) {
                synchronized (this) {
                    try {
                        // The writer sleeps on its own monitor; write and stop are synchronized on
                        // it and notify it.
                        if (datas.size() <= 0)
                            wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    while (datas.size() > 0) {
                        byte[] send = datas.remove(0);
                        if (isWrite) {
                            writes(send);
                        } else {
                            // Once stop has cleared isWrite, remaining queued messages are removed
                            // without being sent.
                            notify();
                        }

                    }
                }
            }
        }

        /**
         * 写消息到服务器
         */
        public synchronized void write(byte[] send) {
            datas.add(send);
            notify();
        }

        /**
         * 停止写线程
         */
        public synchronized void stop() {
            isWrite = false;
            notify();
        }
    }

    /**
     * 发送数据
     */
    private boolean writes(byte[] send) {
        try {
            mSocket.write(send);
            return true;
        } catch (Exception e) {
            // 关闭写线程及连接
            resetConnect();
            return false;
        }
    }
}
