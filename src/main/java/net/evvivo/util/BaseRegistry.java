/*
 * Abstract Storable base holding a private map of Storable entries and a null fallback.
 */
package net.evvivo.util;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRegistry implements Storable {
    private Map<String, Storable> entries = new HashMap<>();
    private final Storable fallback = null;
}
