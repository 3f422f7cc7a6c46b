// Stand-in for the media SDK's network helper: reads Android's connectivity state and reports
// each time the device gains or loses its network through its callback.
package com.zenrimex.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * The default-network callback calls onNetChange only when hasNet differs from the last reading,
 * first taken at creation.
 */
public class JCNet {
    public interface Callback {
        void onNetChange(boolean hasNet);
    }

    private final ConnectivityManager manager;
    private boolean last;

    private JCNet(Context context, Callback callback) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        last = hasNet();
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                report();
            }

            @Override
            public void onLost(Network network) {
                report();
            }

            private synchronized void report() {
                boolean now = hasNet();
                if (now != last) callback.onNetChange(last = now);
            }
        });
    }

    public static JCNet create(Context context, Callback callback) {
        return new JCNet(context, callback);
    }

    public boolean hasNet() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
