// Stand-in for the media SDK's client (the SDK is not served by any registry): it keeps the login
// state of one user in this process and reports each result through its callback, after the call.
package com.zenrimex.cloud;

import android.os.Handler;
import android.os.Looper;

public class JCClient {
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOGINING = 2;
    public static final int STATE_LOGINED = 3;
    /** Login failure reason: the device has no network. */
    public static final int REASON_NETWORK = 2;

    public interface Callback {
        void onLogin(boolean result, int reason);

        void onLogout(int reason);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    final Callback callback;
    private final JCNet net;
    JCMediaChannel channel;
    private int state = STATE_IDLE;
    private String userId = "";
    private String displayName = "";

    private JCClient(JCNet net, Callback callback) {
        this.net = net;
        this.callback = callback;
    }

    public static JCClient create(JCNet net, Callback callback) {
        return new JCClient(net, callback);
    }

    public int getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? "" : displayName;
        if (channel != null) channel.notifyUpdate();
    }

    /** False when a login is running or done, or userId is empty; else the result follows. */
    public boolean login(String userId) {
        if (state != STATE_IDLE || userId == null || userId.isEmpty()) return false;
        state = STATE_LOGINING;
        handler.post(() -> {
            boolean ok = net.hasNet();
            if (ok) this.userId = userId;
            state = ok ? STATE_LOGINED : STATE_IDLE;
            callback.onLogin(ok, ok ? 0 : REASON_NETWORK);
        });
        return true;
    }

    /** Leaves the channel first; false when not logged in. */
    public boolean logout() {
        if (state != STATE_LOGINED) return false;
        if (channel != null) channel.leave();
        state = STATE_IDLE;
        handler.post(() -> callback.onLogout(0));
        return true;
    }
}
