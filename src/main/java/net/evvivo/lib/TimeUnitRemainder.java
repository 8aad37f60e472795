package net.evvivo.lib;

import java.util.concurrent.TimeUnit;

/**
 * Determines the real amount of time when amount of time in one unit is expressed
 * in another, in terms of the original units.  For example, 348 minutes
 * is 5 hours and 18 minutes.  348 is an integral (long) number of minutes.
 * 
 * @see TimeUnit
 *
 */
public enum TimeUnitRemainder {
   NANOSECONDS(TimeUnit.NANOSECONDS),
   MICROSECONDS(TimeUnit.MICROSECONDS),
   MILLISECONDS(TimeUnit.MILLISECONDS),
   SECONDS(TimeUnit.SECONDS),
   MINUTES(TimeUnit.MINUTES),
   HOURS(TimeUnit.HOURS),
   DAYS(TimeUnit.DAYS);
   
   private final TimeUnit unit;
   
   private TimeUnitRemainder(TimeUnit unit) {
      this.unit = unit;
   }
   
   /**
    * Splits an amount of this unit into larger units.
    * <p/>
    * The amount is first divided into blocks of 28 days, then into weeks,
    * days, hours and minutes; whatever is left stays in this unit.
    * 
    * @param amount The amount of this unit
    * @return An array of length 6, where value[0] is number of 28 day 
    *     units, value[1] is number of weeks, value[2] is number of days,
    *     value[3] is number of hours, value[4] is number of minutes, and
    *     value[5] is the remainder in the starting unit of measurement.  For
    *     example, for 150 milliseconds, return value[5] = 150, and all others
    *     are zero.
    */
   public final long[] split(long amount) {
      long[] units = new long[6];
      long[] response;
      
      // Each step gets the remainder of the previous one, so larger blocks are taken first.
      // Example: MINUTES.split(348) gives {0, 0, 0, 5, 48, 0}, because the minutes step leaves
      // nothing in the starting unit.
      response = quotientAndRemainder(amount, TimeUnit.DAYS, 28);
      units[0] = response[0];
      
      response = quotientAndRemainder(response[1], TimeUnit.DAYS, 7);
      units[1] = response[0];

      response = quotientAndRemainder(response[1], TimeUnit.DAYS, 1);
      units[2] = response[0];
      
      response = quotientAndRemainder(response[1], TimeUnit.HOURS, 1);
      units[3] = response[0];

      response = quotientAndRemainder(response[1], TimeUnit.MINUTES, 1);
      units[4] = response[0];
      units[5] = response[1];
      
      return units;
   }
   
   /**
    * Divides {@code amount} (in this unit) into blocks of {@code splitSize}
    * target units; returns the block count and the rest in this unit.
    */
   private long[] quotientAndRemainder(long amount, TimeUnit target, 
         int splitSize) {
      long[] times = new long[2];
      long amountTimesSplitSize;
      
      // split only passes DAYS, HOURS and MINUTES here; any target without a case leaves the
      // quotient at 0.
      switch (target) {
         // TimeUnit conversion truncates toward zero, so only whole target units are counted.
         case NANOSECONDS: times[0] = unit.toNanos(amount) / splitSize; break;
         case MICROSECONDS: times[0] = unit.toMicros(amount) / splitSize; break;
         case MILLISECONDS: times[0] = unit.toMillis(amount) / splitSize; break;
         case SECONDS: times[0] = unit.toSeconds(amount) / splitSize; break;
         case MINUTES: times[0] = unit.toMinutes(amount) / splitSize; break;
         case HOURS: times[0] = unit.toHours(amount) / splitSize; break;
         case DAYS: times[0] = unit.toDays(amount) / splitSize; break;
      }
      // The whole blocks are converted back into this unit and subtracted. Example: 348 minutes
      // split by 1 hour gives 5 blocks, 300 minutes, and a remainder of 48.
      amountTimesSplitSize = times[0] * splitSize;
      times[1] = amount - unit.convert(amountTimesSplitSize, target);
      
      return times;
   }
   
   @Override
   public final String toString() {
      // Shows the name of the wrapped TimeUnit, such as "MINUTES".
      return unit.toString();
   }
   
}
