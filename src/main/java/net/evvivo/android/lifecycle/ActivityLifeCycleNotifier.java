package net.evvivo.android.lifecycle;

import net.evvivo.android.activity.Identifiable;

/**
 * A component that records its lifecycle event codes under its identifier, so that background
 * work can follow it across recreation.
 */
public interface ActivityLifeCycleNotifier extends Identifiable {
}
