/*
 * Reads a whole stream into memory and parses the bytes as an X.509-encoded RSA public key.
 */
package net.evvivo.lib.signing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class KeyLoader {
   
   public static PublicKey readPublicKey(InputStream file) throws IOException,
         InvalidKeySpecException {
      ByteArrayOutputStream bout;
      byte[] buffer;
      
      bout = new ByteArrayOutputStream();
      buffer = new byte[0x3f40];
      // read blocks until data arrives and returns -1 only at end of stream. The stream is left
      // open for the caller to close.
      for (;;) {
         int nRead = file.read(buffer);
         if (nRead < 0) {
            break;
         }
         bout.write(buffer, 0, nRead);
      }
      
      return parsePublicKey(bout.toByteArray());
   }
   
   private static PublicKey parsePublicKey(byte[] bytes)
         throws InvalidKeySpecException {
      X509EncodedKeySpec spec;
      KeyFactory keyFactory;
      
      spec = new X509EncodedKeySpec(bytes);
      try {
         keyFactory = KeyFactory.getInstance("RSA");
      } catch (NoSuchAlgorithmException e){
         // A platform without RSA turns into an unchecked exception; malformed key bytes still
         // surface as InvalidKeySpecException.
         throw new IllegalStateException("RSA algorithm not available");
      }
      return keyFactory.generatePublic(spec);
   }
   
}
