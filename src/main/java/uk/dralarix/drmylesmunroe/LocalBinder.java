package uk.dralarix.drmylesmunroe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to clients of a service bound in the same process. service.get() returns null once the
 * service is gone.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
