package com.quaderio.bird_sounds_collection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the system's part for the app under Robolectric, which only records startService and
 * bindService: it creates each service of the manifest once, hands its binder to whoever binds
 * it, and delivers the intents the app starts services with.
 */
final class AppHost {
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	AppHost() throws PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
			try {
				Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
				this.services.put(info.name, service);
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), service.onBind(new Intent()));
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	<S extends Service> S service(Class<S> type) {
		return type.cast(this.services.get(type.getName()));
	}

	/** Runs the main looper and delivers started services' intents until nothing is left. */
	void serve() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
			Service service = this.services.get(intent.getComponent().getClassName());
			if (service != null) {
				service.onStartCommand(intent, 0, ++this.startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
