/*
 * Lets a task be stopped, either directly through stop or by setting a flag that can be read back.
 */
package net.evvivo.network.client.http;

public interface Stoppable {
    public void setStopped(boolean stopped);

    public boolean isStopped();

    public void stop();
}
