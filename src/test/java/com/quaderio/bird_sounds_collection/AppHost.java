/*
 * The constructor reads the manifest's services and builds and creates each one with Robolectric.
 * It registers every non-null binder for an explicit intent and for each action in the service's
 * intent filters, and records those intents. Tests then call serve, or await to repeat serve,
 * which idles the main looper and feeds queued startService intents to onStartCommand with rising
 * start ids. A recorded bind intent is never treated as a start. stop destroys every created
 * service.
 */
package com.quaderio.bird_sounds_collection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the system's part for the app under Robolectric, which only records startService and
 * bindService: it creates each service of the manifest once, hands its binder to whoever binds
 * it (explicitly, with no action or an action of its intent filter), and delivers the intents
 * the app starts services with.
 */
final class AppHost {
	/**
	 * Keyed by the manifest class name, which service() finds through Class.getName.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/** Robolectric records a bind among the started services too; those are not starts. */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Incremented before each delivery, so the first start gets id 1.
	 */
	private int startId;

	AppHost() throws PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		// A package without services yields null, which is treated as an empty list.
		for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
			try {
				// Each service is created exactly once, here, before any test code binds or starts
				// it. A manifest name with no class behind it fails with IllegalStateException.
				Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
				this.services.put(info.name, service);
				ComponentName name = new ComponentName(app, info.name);
				// onBind is called once with an empty intent, and that one binder is handed to
				// every matching bind. A null binder means no bind intents are registered for the
				// service.
				IBinder binder = service.onBind(new Intent());
				if (binder != null) {
					this.bindable(new Intent().setComponent(name), binder);
					// Every filter action gets its own intent with the component set, so a bind by
					// action reaches this service just as an explicit bind does.
					for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name)) {
						for (int i = 0; i < filter.countActions(); i++) {
							this.bindable(new Intent(filter.getAction(i)).setComponent(name), binder);
						}
					}
				}
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Robolectric hands this binder to bindService for the intent. The intent is stored as a
	 * FilterComparison, which compares action, data, type, class, package, component and
	 * categories but not extras.
	 */
	private void bindable(Intent intent, IBinder binder) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		this.bindIntents.add(new Intent.FilterComparison(intent));
	}

	<S extends Service> S service(Class<S> type) {
		// Returns null when the type is not one of the app's manifest services.
		return type.cast(this.services.get(type.getName()));
	}

	/** Ends the services, as the system does when the app goes away. */
	void stop() {
		for (Service service : this.services.values()) {
			// onDestroy is called directly, with no stopService or unbind. Idling afterwards runs
			// anything the teardown posted.
			service.onDestroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves until the condition holds, while the app's background threads work (10 s at most). */
	void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the first sleep, so one that already holds returns at
		// once. After that it polls every 20 ms with a serve between checks, and fails once 10 s
		// of wall time have passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			this.serve();
		}
	}

	/** Runs the main looper and delivers started services' intents until nothing is left. */
	void serve() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		// The queue is re-read after each delivery, so a start that causes further starts has
		// those delivered in the same call.
		for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
			// getComponent() is dereferenced, so every queued start must be an explicit intent.
			Service service = this.services.get(intent.getComponent().getClassName());
			// An intent equal to a recorded bind intent, or aimed at a class that is not in the
			// manifest, is removed from the queue without being delivered.
			if (service != null && !this.bindIntents.contains(new Intent.FilterComparison(intent))) {
				service.onStartCommand(intent, 0, ++this.startId);
			}
			// Idling after each delivery lets what onStartCommand posted run before the next
			// start.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
