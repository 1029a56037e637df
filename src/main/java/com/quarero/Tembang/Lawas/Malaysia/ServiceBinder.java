/*
 * Holds the service weakly, so a bound client does not keep it alive; get() may return null.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by the app's services; clients reach the service through serviceReference. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
