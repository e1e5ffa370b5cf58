package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder every bound service returns: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
