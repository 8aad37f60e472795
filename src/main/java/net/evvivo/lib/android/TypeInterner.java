package net.evvivo.lib.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one token per captured type, so that equal type tokens are the same instance.
 */
public final class TypeInterner {
   private static final Map<Dlass<?>, Dlass<?>> tokens = new HashMap<>();

   private TypeInterner() {
   }

   @SuppressWarnings("unchecked")
   public static synchronized <T> Dlass<T> intern(Dlass<T> type) {
      Dlass<T> token = (Dlass<T>) tokens.get(type);
      if (token == null) {
         token = Dlass.copyOf(type);
         tokens.put(token, token);
      }
      return token;
   }
}
