/*
 * Search probe for one position: against a range it returns 0 when lo <= position <= hi, so a
 * search over sorted GroupIntervals lands on the containing range.
 */
package net.evvivo.lib.search;

public final class PositionKey implements Comparable, Bounded
{
	private final int position;
	
	public final int compareTo(Object obj)
	{
		return compareInterval((Bounded)obj);
	}

	public PositionKey(int position) 
	{
		this.position = position; 
	}

	public final int compareInterval(Bounded interval)
	{
		if (this != interval) 
		{
			if (interval instanceof PositionKey) 
			{
				int otherPosition = ((PositionKey)interval).position;
				return compareRange(otherPosition, otherPosition, false);
			}
			else
			{
				GroupInterval range = (GroupInterval)interval;
				return compareRange(range.lo, range.hi, range.nullInterval);
			}
		}
		else
		{
			return 0;
		}
	}
	
	private int compareRange(int lo, int hi, boolean nullInterval)
	{
		if (nullInterval)
		{
			// Never 0 against a null point: position 7 sorts before point 7 and after point 6.
			return this.position <= hi ? -1 : 1;
		}
		else
		{
			if (this.position < lo) {
				return -1;
			}
			else if (this.position <= hi) {
				return 0;
			}
			else {
				return 1;
			}
		}
	}
}
