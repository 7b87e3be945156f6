/*
 * Keeps one ServiceController per service class, created on first bind or start. install registers
 * an action for both binds and started intents. serve drains the start and stop intents
 * Robolectric records, then runs the main looper's due tasks. Nothing reaches a service until
 * serve runs, so tests poll their conditions through serveUntil.
 */
package com.lge.tv.nfcservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for an installed app's services under Robolectric: answers a bind by
 * action with the service's own onBind, and creates, starts and destroys services as the app asks.
 */
public class ServiceHost {
	/**
	 * This is read once when the class loads, so every ServiceHost restores the same directory.
	 */
	private static final File EXTERNAL_STORAGE = Environment.getExternalStorageDirectory();

	private final Application mApplication;
	private final Context mAppContext;
	private final Map<String, Class<? extends Service>> mActions = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	/**
	 * Start ids are counted across all services and begin at 1.
	 */
	private int mStartId;

	public ServiceHost(Application application) {
		this(application, null);
	}

	/**
	 * Services attached to appContext, a context of their own installed package (its resources),
	 * as Android attaches another app's services; null attaches them to the application's.
	 */
	public ServiceHost(Application application, Context appContext) {
		mApplication = application;
		mAppContext = appContext;
		// a phone's external storage stays where it is, while Robolectric gives each test its own
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE.toPath());
	}

	/** Binds answer with the service's binder; the service is created when first bound or started. */
	public void install(String action, Class<? extends Service> serviceClass) {
		mActions.put(action, serviceClass);
		Intent intent = new Intent(action);
		// The service is created at install time to get its binder, and every bind by this action
		// gets that one binder.
		Service service = service(serviceClass).get();
		shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(mApplication, serviceClass), service.onBind(intent));
	}

	/** Delivers started and stopped services and runs the main looper's due tasks. */
	public void serve() {
		Intent intent;
		while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
			Class<? extends Service> serviceClass = classOf(intent);
			if (serviceClass != null) {
				// A started intent for a class this host cannot resolve is dropped; the others get
				// flags 0 and the next start id.
				service(serviceClass).withIntent(intent).startCommand(0, ++mStartId);
			}
		}
		while ((intent = shadowOf(mApplication).getNextStoppedService()) != null) {
			Class<? extends Service> serviceClass = classOf(intent);
			// A stopped service is destroyed and forgotten, so a later start builds a new
			// instance.
			ServiceController<? extends Service> controller = serviceClass == null ? null : mServices.remove(serviceClass.getName());
			if (controller != null) {
				controller.destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves until the condition holds; false when the time runs out. */
	public boolean serveUntil(BooleanSupplier condition, long timeoutMillis) {
		// The condition is checked after each serve and before the clock, so a zero timeout still
		// gives one serve and one check.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			serve();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with false and does not restore the interrupt flag.
				return false;
			}
		}
	}

	private ServiceController<? extends Service> service(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = mServices.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass);
			if (mAppContext != null) {
				// mBase is replaced before create, so onCreate already runs against the given
				// context.
				ReflectionHelpers.setField(controller.get(), "mBase", mAppContext);
			}
			controller.create();
			mServices.put(serviceClass.getName(), controller);
		}
		return controller;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> classOf(Intent intent) {
		if (intent.getComponent() != null) {
			try {
				// An explicit component is resolved by class name; a class not on the test
				// classpath is ignored.
				return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		// An implicit intent is matched by its action, and an unknown action gives null.
		return mActions.get(intent.getAction());
	}
}
