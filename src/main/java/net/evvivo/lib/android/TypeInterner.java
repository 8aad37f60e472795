package net.evvivo.lib.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one token per captured type, so that equal type tokens are the same instance.
 */
public final class TypeInterner {
   /**
    * Entries are never removed; all access goes through the synchronized intern.
    */
   private static final Map<TypeToken<?>, TypeToken<?>> tokens = new HashMap<>();

   private TypeInterner() {
   }

   @SuppressWarnings("unchecked")
   public static synchronized <T> TypeToken<T> intern(TypeToken<T> type) {
      TypeToken<T> token = (TypeToken<T>) tokens.get(type);
      if (token == null) {
         // The map keeps a new Placeholder with the same type and hash, not the caller's anonymous
         // subclass instance.
         token = TypeToken.copyOf(type);
         tokens.put(token, token);
      }
      return token;
   }
}
