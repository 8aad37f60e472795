/*
 * Verifies a detached signature over a string. The content's UTF-8 bytes are fed to a Signature
 * built from the algorithm and public key, then checked against the bytes the subclass returns
 * from loadSignature.
 */
package net.evvivo.lib.signing;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

public abstract class SignatureCheck {
   private final PublicKey publicKey;
   private final String content;
   private final String algorithm;
   protected final String tag;
   public boolean verified;
   
   protected SignatureCheck(PublicKey publicKey, String algorithm, String content, String tag) {
      this.publicKey = publicKey;
      this.content = content;
      this.tag = tag;
      this.algorithm = algorithm;
   }
   
   public final void verify() {
      try {
         java.security.Signature signature;

         signature = java.security.Signature.getInstance(algorithm);
         signature.initVerify(publicKey);
         signature.update(content.getBytes("UTF-8"));
         // loadSignature is called only after init and update succeed. On a caught exception,
         // verified keeps its previous value, which is false before the first successful call.
         verified = signature.verify(loadSignature());
      } catch (NoSuchAlgorithmException | InvalidKeyException |
          SignatureException | UnsupportedEncodingException e) {
         e.printStackTrace();
      }
   }
   
   protected abstract byte[] loadSignature();
   
}
