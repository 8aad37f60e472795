package net.evvivo.lib.android.validation;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Passes addresses of the local network only: private IPv4 ranges, IPv6 unique local and
 * site local addresses, link local and loopback addresses.
 */
public final class LocalAddressRule implements Field.Rule<InetAddress> {
    @Override
    public String check(String fieldName, InetAddress address) {
        // For IPv4 isSiteLocalAddress covers 10/8, 172.16/12 and 192.168/16.
        final boolean local = address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address.isLoopbackAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
        return local ? null : String.format("'%s' must be a local network address", fieldName);
    }
}
