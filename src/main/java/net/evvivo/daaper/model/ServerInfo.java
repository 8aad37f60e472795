/*
 * Mutable record of one server: identity, address, library name, versions, timestamps, size and
 * state flags. The private constructor leaves the builder as the only way to make one. toBuilder
 * starts from a field-by-field clone, and the chained setters write straight into the builder's
 * server. equals and hashCode cover all 22 fields, so two copies are equal only when every field
 * matches.
 */
package net.evvivo.daaper.model;

public final class ServerInfo implements Cloneable, Labeled {

  public long createdTime;
  // version
  public int version;
  public long lastSeen;
  public long lastModified;
  public long size;
  // server id
  public String serverId;
  public String host;
  // server port
  public int port;
  public String path;
  // library name
  public String libraryName;
  // expiration date
  public long expires;

  // version string
  public String versionString;

  // db version
  public int dbVersion;

  public String displayName;

  // is active
  public boolean active;

  // is visible
  public boolean visible;

  public boolean persistent;

  // is local
  public boolean local;

  // is remote
  public boolean remote;

  public boolean secure;

  public boolean enabled;

  public boolean hidden;

  /**
   * A non-empty name is used as given. Otherwise it falls back to "host:port", e.g. host "media",
   * port 3689 gives "media:3689". Port 0 counts as unset, and with no usable host the method
   * throws IllegalStateException.
   */
  public void setDisplayName(String displayName) {
    if (displayName != null && displayName.length() != 0)
      this.displayName = displayName;
    else if (host != null && port != 0)
      this.displayName = String.format("%s:%d", host, port);
    else
      throw new IllegalStateException(
          "zero length display name and host information is not set");

  }

  @Override
  public String getLabel() {
    // The label is displayName as stored, possibly null when it was never set.
    return displayName;
  }

  public static ServerInfoBuilder builder() {
    return new ServerInfoBuilder();
  }

  /**
   * A null value yields a builder on a new, all-default ServerInfo.
   */
  public static ServerInfoBuilder toBuilder(ServerInfo value) {
    return new ServerInfoBuilder(value);
  }

  public final static class ServerInfoBuilder {

    /**
     * The object being built, read directly by callers; active, lastModified and versionString
     * have no setter and are written on this field.
     */
    public ServerInfo server;

    private ServerInfoBuilder() {
      server = new ServerInfo();
    }

    private ServerInfoBuilder(ServerInfo value) {
      try {
        // Object.clone copies each field, so the builder edits a copy and value is unchanged;
        // ServerInfo implements Cloneable, so this clone succeeds.
        server = value != null ? value.copy() : new ServerInfo();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }

    public ServerInfoBuilder setLastSeen(long value) {
      server.lastSeen = value;
      return this;
    }

    public ServerInfoBuilder setServerId(String value) {
      server.serverId = value;
      return this;
    }

    public ServerInfoBuilder setHost(String value) {
      server.host = value;
      return this;
    }

    public ServerInfoBuilder setPort(int value) {
      server.port = value;
      return this;
    }

    public ServerInfoBuilder setPath(String value) {
      server.path = value;
      return this;
    }

    public ServerInfoBuilder setDbVersion(int value) {
      server.dbVersion = value;
      return this;
    }

    public ServerInfoBuilder setLibraryName(String value) {
      server.libraryName = value;
      return this;
    }

    public ServerInfoBuilder setVersion(int value) {
      server.version = value;
      return this;
    }

    public ServerInfoBuilder setCreatedTime(long value) {
      server.createdTime = value;
      return this;
    }

    public ServerInfoBuilder setPersistent(boolean value) {
      server.persistent = value;
      return this;
    }

    public ServerInfoBuilder setVisible(boolean value) {
      server.visible = value;
      return this;
    }

    public ServerInfoBuilder setRemote(boolean value) {
      server.remote = value;
      return this;
    }

    public ServerInfoBuilder setExpires(long value) {
      server.expires = value;
      return this;
    }

    public ServerInfoBuilder setHidden(boolean value) {
      server.hidden = value;
      return this;
    }

    public ServerInfoBuilder setEnabled(boolean value) {
      server.enabled = value;
      return this;
    }

    public ServerInfoBuilder setSize(long value) {
      server.size = value;
      return this;
    }

    public ServerInfoBuilder setDisplayName(String value) {
      // Stores the value as is, without the host:port fallback or the check made by
      // ServerInfo.setDisplayName.
      server.displayName = value;
      return this;
    }

    public ServerInfoBuilder setSecure(boolean value) {
      server.secure = value;
      return this;
    }

    public ServerInfoBuilder setLocal(boolean value) {
      server.local = value;
      return this;
    }

  }

  public ServerInfo copy() throws CloneNotSupportedException {
    // Shallow copy: strings are shared, which is harmless as they are immutable.
    return (ServerInfo) super.clone();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // The exact-class check makes a null or any other type unequal.
    if (o == null || getClass() != o.getClass())
      return false;

    ServerInfo that = (ServerInfo) o;

    if (port != that.port)
      return false;
    if (dbVersion != that.dbVersion)
      return false;
    if (local != that.local)
      return false;
    if (remote != that.remote)
      return false;
    if (persistent != that.persistent)
      return false;
    if (hidden != that.hidden)
      return false;
    if (visible != that.visible)
      return false;
    if (enabled != that.enabled)
      return false;
    if (active != that.active)
      return false;
    if (secure != that.secure)
      return false;
    if (createdTime != that.createdTime)
      return false;
    if (lastSeen != that.lastSeen)
      return false;
    if (lastModified != that.lastModified)
      return false;
    if (expires != that.expires)
      return false;
    if (size != that.size)
      return false;
    if (version != that.version)
      return false;
    // String fields are compared null-safely; two nulls count as equal.
    if (host != null ? !host.equals(that.host) : that.host != null)
      return false;
    if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
      return false;
    if (serverId != null ? !serverId.equals(that.serverId) : that.serverId != null)
      return false;
    if (path != null ? !path.equals(that.path) : that.path != null)
      return false;
    if (libraryName != null ? !libraryName.equals(that.libraryName) : that.libraryName != null)
      return false;
    return !(versionString != null ? !versionString.equals(that.versionString) : that.versionString != null);
  }

  @Override
  public int hashCode() {
    // Uses the same 22 fields as equals, so equal objects hash the same.
    int result = host != null ? host.hashCode() : 0;
    result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
    result = 31 * result + (serverId != null ? serverId.hashCode() : 0);
    result = 31 * result + (path != null ? path.hashCode() : 0);
    result = 31 * result + port;
    result = 31 * result + dbVersion;
    result = 31 * result + (libraryName != null ? libraryName.hashCode() : 0);
    result = 31 * result + (versionString != null ? versionString.hashCode() : 0);
    result = 31 * result + (local ? 1 : 0);
    result = 31 * result + (remote ? 1 : 0);
    result = 31 * result + (persistent ? 1 : 0);
    result = 31 * result + (hidden ? 1 : 0);
    result = 31 * result + (visible ? 1 : 0);
    result = 31 * result + (enabled ? 1 : 0);
    result = 31 * result + (active ? 1 : 0);
    result = 31 * result + (secure ? 1 : 0);
    // Folds each long into an int by XOR of its upper and lower 32 bits, as Long.hashCode does.
    result = 31 * result + (int) (createdTime ^ (createdTime >>> 32));
    result = 31 * result + (int) (lastSeen ^ (lastSeen >>> 32));
    result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
    result = 31 * result + (int) (expires ^ (expires >>> 32));
    result = 31 * result + (int) (size ^ (size >>> 32));
    result = 31 * result + version;
    return result;
  }

  /**
   * Private so instances come only from builder() or toBuilder().
   */
  private ServerInfo() {
  }
}
