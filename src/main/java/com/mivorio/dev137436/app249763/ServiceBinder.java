package com.mivorio.dev137436.app249763;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It holds the service only
 * weakly, so a client that keeps the binder does not keep a destroyed service alive; the
 * reference can therefore be empty, and clients check the result of get().
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
