package com.mivorio.dev335074.app379109;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients; it holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
