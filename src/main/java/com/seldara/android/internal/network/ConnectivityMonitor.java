/*
 * Gives out one shared monitor through SingletonFactory and tells registered listeners when the
 * network connects or disconnects. The connectivity broadcast receiver is registered only while
 * listeners exist: adding the first one registers it and removing the last one unregisters it.
 * isConnected can be asked at any time, with or without listeners.
 */
package com.seldara.android.internal.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldara.android.internal.SingletonFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectivityMonitor {
  private final static SingletonFactory<ConnectivityMonitor, Context> cache
      = new SingletonFactory<>(ConnectivityMonitor::new);
  private final Context context;
  private final ConnectivityManager connectivityManager;
  /**
   * A copy-on-write list lets onReceive iterate while listeners are added or removed.
   */
  private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();
  private final ConnectivityReceiver receiver = new ConnectivityReceiver();

  private ConnectivityMonitor(Context context) {
    this.context = context.getApplicationContext();
    this.connectivityManager = (ConnectivityManager) this.context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
  }

  public static ConnectivityMonitor getInstance(Context context) {
    return cache.get(context);
  }

  /**
   * Adding the same listener twice stores it twice, so it gets each callback twice.
   */
  public void addListener(ConnectivityListener listener) {
    if (listeners.isEmpty()) {
      context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    listeners.add(listener);
  }

  public boolean isConnected() {
    final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public void removeListener(ConnectivityListener listener) {
    // Only one occurrence is removed, and a listener that was never added leaves the receiver
    // registered.
    final boolean removed = listeners.remove(listener);
    if (removed && listeners.isEmpty()) {
      context.unregisterReceiver(receiver);
    }
  }

  public interface ConnectivityListener {
    void onConnected();

    void onDisconnected();
  }

  private final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The broadcast's NetworkInfo is looked up again by type to get that network's current
      // state.
      final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      final NetworkInfo actualInfo = info != null
          ? connectivityManager.getNetworkInfo(info.getType())
          : null;

      final boolean connected = actualInfo != null && actualInfo.isConnected();
      // Every listener gets the same call for each broadcast; repeated broadcasts are not
      // filtered.
      for (ConnectivityListener listener : listeners) {
        if (connected) {
          listener.onConnected();
        } else {
          listener.onDisconnected();
        }
      }
    }
  }
}
