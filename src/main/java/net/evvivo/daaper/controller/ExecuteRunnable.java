/*
 * Wraps a PropertyBinder so its attach call can be handed to anything that runs a Runnable; create
 * is the only way to build one.
 */
package net.evvivo.daaper.controller;

import net.evvivo.task.PropertyBinder;

final class ExecuteRunnable implements Runnable {
	private final PropertyBinder task;

	private ExecuteRunnable(PropertyBinder task) {
		this.task = task;
	}

	static Runnable create(PropertyBinder task) {
		return new ExecuteRunnable(task);
	}

	@Override
	public final void run() {
		task.attach();
	}
}
