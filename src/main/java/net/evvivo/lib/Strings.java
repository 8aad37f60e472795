package net.evvivo.lib;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;
import java.util.Scanner;

public final class Strings {

   /**
    * Returns the MD5 of the text as 32 uppercase hex digits, with ".extension" added when
    * extension is not null.
    */
   public static String md5Name(String text, String extension) {
      final byte[] fileArr;
      final BigInteger bigInt;

      fileArr = md5Digest().digest(text.getBytes());
      // Signum 1 keeps the value non-negative, and %032X pads with zeros so a digest with leading
      // zero bytes still gives 32 digits.
      bigInt = new BigInteger(1, fileArr);
      if (extension != null) {
         return String.format("%032X.%s", bigInt, extension);
      } else {
         return String.format("%032X", bigInt);
      }
   }

   private static MessageDigest md5Digest() {
      MessageDigest digest;

      digest = null;
      try {
         digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         // null is returned when MD5 is unavailable
      }
      return digest;
   }

   public static Integer[] range(int n) {
      Integer[] range;

      range = new Integer[n];
      for (int i = 0; i < n; i++) {
         range[i] = i;
      }
      return range;
   }

   /**
    * Determines if bit number {@code flag} is set in {@code flags}.
    *
    * @param flags a number with one or more flags set
    * @param flag  the bit's index, 0 for the lowest bit
    * @return true if the bit is set, or false otherwise
    */
   public static boolean hasFlag(int flags, int flag) {
      // The index should be 0 to 31; Java masks the shift count, so 32 acts like 0. Example: flags
      // 6, flag 1 gives mask 2, so true.
      flag = 1 << flag;
      return ((flags & flag) == flag);
   }

   public static <T> String join(String delimeter, Collection<T> objs) {
      StringBuilder entities;

      entities = new StringBuilder();
      for (Object o : objs) {
         entities.append(o.toString());
         entities.append(delimeter);
      }
      // Drops the trailing delimiter. An empty collection leaves the builder empty, and max keeps
      // the end index at 0.
      return entities.substring(0, Math.max(0, entities.length() - delimeter.length()));
   }

   public static String format(String format, Object... args) {
      // Locale.US keeps number formatting the same whatever the device locale is.
      return String.format(Locale.US, format, args);
   }

   public static String parenthesize(String string) {
      return String.format("(%s)", string);
   }

   public static String readAll(InputStream stream) {
      Scanner reader;

      // "\\A" only matches at the start of input, so one next() returns the whole stream; an empty
      // stream gives "".
      reader = new Scanner(stream).useDelimiter("\\A");
      return reader.hasNext() ? reader.next() : "";
   }

}
