/*
 * Holds a fixed list of RSA signature algorithm names, strongest digest first. At construction it
 * probes Signature.getInstance for each name to set algorithmIndex.
 */
package net.evvivo.lib.signing;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

public final class AlgorithmSelector {
   private static final String[] ALGORITHM_NAMES;
   
   static {
      ALGORITHM_NAMES = new String[] {
         "SHA512withRSA",
         "SHA256withRSA",
         "MD5withRSA"
      };
   }
   
   /**
    * A fixed-size view of ALGORITHM_NAMES from Arrays.asList: set writes through to the shared
    * static array, while add and remove throw.
    */
   public List<String> algorithms;
   public int algorithmIndex;
   
   public AlgorithmSelector() {
      algorithms = Arrays.asList(ALGORITHM_NAMES);
      selectAlgorithm();
   }
   
   // Stores the index of the first algorithm the platform supports.
   private void selectAlgorithm() {
      int i;
      
      i = 0;
      for (String algorithm : algorithms) {
         try {
            Signature.getInstance(algorithm);
            algorithmIndex = i;
         } catch (NoSuchAlgorithmException e) {
            i += 1;
         }
      }
   }
   
}
