package net.evvivo.lib.android.validation;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builders for the common field types.
 */
public final class Fields {

    private Fields() {
    }

    /**
     * An IP address, or a host name that resolves to one (which may need the network).
     */
    public static BasicField.Builder<InetAddress> inetAddressField() {
        return new BasicField.Builder<InetAddress>().parser(text -> {
            // Surrounding whitespace is ignored. Blank text is not empty, so BasicField fails it
            // even for an optional field.
            final String host = text.trim();
            if (host.length() == 0) {
                return null;
            }
            try {
                // A host name needs a DNS lookup that blocks, which Android does not allow on the
                // main thread; a literal IP needs none.
                return InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                return null;
            }
        });
    }

    /**
     * A whole number in decimal.
     */
    public static BasicField.Builder<Long> longField() {
        return new BasicField.Builder<Long>().parser(text -> {
            try {
                // Accepts an optional sign and decimal digits; empty text and values beyond the
                // long range give null.
                return Long.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }
}
