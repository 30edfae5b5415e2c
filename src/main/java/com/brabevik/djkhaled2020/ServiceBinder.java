/*
 * Wraps a service in a Binder that holds it only weakly, so a client bound in the same process can
 * reach the service object without keeping it alive.
 */
package com.brabevik.djkhaled2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers check it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
