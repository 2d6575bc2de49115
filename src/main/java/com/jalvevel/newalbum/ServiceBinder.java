package com.jalvevel.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the local services return from onBind. A client in the same process gets the
 * service itself from serviceReference; the reference is weak so a held binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Cleared once the service is collected, so callers must check get() for null.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
