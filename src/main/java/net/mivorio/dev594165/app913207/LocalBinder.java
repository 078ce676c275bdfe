/*
 * Holds the service weakly, so the binder does not keep it alive; serviceReference.get() returns
 * null once the service is collected.
 */
package net.mivorio.dev594165.app913207;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service that is only bound from this process: it hands the bound client the
 * service itself.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(final S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
