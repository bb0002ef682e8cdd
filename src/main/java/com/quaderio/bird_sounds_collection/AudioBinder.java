/*
 * A bound service returns this from onBind, and a client reaches the service through serviceRef.
 */
package com.quaderio.bird_sounds_collection;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service of this app hands its clients: a reference to itself. */
class AudioBinder<S extends Service> extends Binder {
	/**
	 * The reference is weak, so a held binder does not keep the service alive, and get may return
	 * null.
	 */
	final WeakReference<S> serviceRef;

	AudioBinder(S service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
