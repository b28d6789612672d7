package com.quarolio.Howes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it runs the services that the app starts and
 * binds, as Android would, and gives MediaPlayer's data sources media info. It holds no app logic.
 */
final class Host {
	/** Every data source plays this long (ms) and prepares at once. */
	static final int MEDIA_DURATION_MS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new LinkedHashMap<>();
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
		// Robolectric keeps static fields between tests; a new process starts with no playlist.
		Podcast26192_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The running instance of a service, created as Android creates it on its first start or bind. */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/** Hands the service's own binder to a page that binds it with this action. */
	Host bindable(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(type).onBind(intent));
		bindIntents.add(new Intent.FilterComparison(intent));
		return this;
	}

	/** Keeps every broadcast of these actions (with CATEGORY_DEFAULT, as the app sends them). */
	List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Delivers each started intent to its service's onStartCommand, without waiting for workers. */
	boolean start() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists bindService intents among the started ones: those are not commands.
			if (bindIntents.contains(new Intent.FilterComparison(intent)) || !handled.add(intent)) continue;
			try {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			started = true;
		}
		return started;
	}

	/**
	 * Runs started services, their worker threads and the main looper until nothing is left, and
	 * destroys the services that stopped themselves and nothing binds.
	 */
	void run() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Service service : new ArrayList<>(services.values())) {
				if (service instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (Map.Entry<Class<?>, Service> entry : new ArrayList<>(services.entrySet())) {
				if (shadowOf(entry.getValue()).isStoppedBySelf() && !isBound(entry.getKey())) {
					services.remove(entry.getKey());
					entry.getValue().onDestroy();
				}
			}
		} while (start());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys a service, as Android does when the app's process ends. */
	void stop(Class<? extends Service> type) {
		Service service = services.remove(type);
		if (service != null) service.onDestroy();
	}

	private boolean isBound(Class<?> type) {
		for (Intent.FilterComparison intent : bindIntents) {
			if (intent.getIntent().getComponent().getClassName().equals(type.getName())) return true;
		}
		return false;
	}
}
