/*
 * Lets a worker send progress values out of its background work.
 */
package net.evvivo.task;

public interface ProgressPublisher<Progress> {
	@SuppressWarnings("unchecked")
	public void publish(Progress... p);
}
