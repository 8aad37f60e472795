/*
 * Base for controllers that hold a context and a model store. When the context is the application
 * itself, the store is replaced by the application's state, which getModel then casts to
 * AppServices.
 */
package net.evvivo.daaper.controller;

import android.content.Context;

import net.evvivo.android.context.ContextStore;
import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;

public class DaaperController extends ContextStore {
	DaaperController(Context context) {
		super(context);
		if(context instanceof DaaperApplication) {
			store = DaaperApplication.getAppState();
		}
	}

	protected final AppServices getModel() {
		return (AppServices) super.getStore();
	}

	protected final DaaperApplication getApplication() {
		// Works from any context by falling back to its application context.
		return (context instanceof DaaperApplication? (DaaperApplication) context : (DaaperApplication) context.getApplicationContext());
	}
}
