/*
 * Holds the service through a weak reference, so a client keeping the binder doesn't keep the
 * service alive.
 */
package turtle.oldies.onlinemusic.in;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Package-visible; its get() returns null once the service has been collected.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
