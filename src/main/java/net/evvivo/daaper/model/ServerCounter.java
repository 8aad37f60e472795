/*
 * Holds an int count that starts at 0 and can be read or reset to 0; only subclasses or
 * same-package code can change it, through the protected field. Equality and the hash code depend
 * only on the exact runtime class and the count.
 */
package net.evvivo.daaper.model;

public class ServerCounter {
  protected int count = 0;

  public final int getCount() {
    return count;
  }

  public final void reset() {
    count = 0;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + count;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ServerCounter other = (ServerCounter) obj;
    if (count != other.count)
      return false;
    return true;
  }
}
