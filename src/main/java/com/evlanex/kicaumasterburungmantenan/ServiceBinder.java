/*
 * Wraps the service in a WeakReference, so a client holding this binder does not keep the service
 * from being collected, and get() may return null.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands the bound service to its client in the same process. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
