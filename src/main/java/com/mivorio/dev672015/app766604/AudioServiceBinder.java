/*
 * Wraps a bound service in a Binder so a local client can reach the service object, which it holds
 * only weakly.
 */
package com.mivorio.dev672015.app766604;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 * The reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class AudioServiceBinder<S extends Service> extends Binder {

    /**
     * get() returns null once the service has been collected.
     */
    final WeakReference<S> serviceRef;

    public AudioServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
