/*
 * Compares integer ranges and single-position null markers, throwing IllegalStateException when
 * two ranges overlap or a null marker falls inside a range, so only disjoint entries can share a
 * sorted structure. A PositionKey argument is handed to PositionKey.compareInterval with the sign
 * flipped.
 */
package net.evvivo.lib.search;

import java.io.Serializable;

/**
 * Orders ranges and null points so a sorted structure can be searched with a PositionKey.
 */
public class GroupInterval implements Serializable, Comparable, Bounded
{
	private static final long serialVersionUID = -1582984057926810937L;
	public final int lo;
	public final int hi;
	/**
	 * True only for the single-position constructor, where lo equals hi.
	 */
	public final boolean nullInterval;
	
	public int compareTo(Object obj)
	{
		Bounded interval = (Bounded)obj;
		
		if (this != interval) 
		{
			if (interval instanceof PositionKey)
			{
				// PositionKey compares from its own side, so the sign is flipped to keep ordering
				// symmetric.
				return -((PositionKey)interval).compareInterval(this);
			}
			else
			{
				GroupInterval other = (GroupInterval)interval;
				
				if (nullInterval || other.nullInterval)
				{
					if (nullInterval && other.nullInterval && lo == other.lo)
					{
						return 0;
					}
					else
					{
						// Point 5 against range 5..10 throws; point 10 against it passes, since hi
						// is exclusive here.
						GroupInterval outer = nullInterval ? other : this;
						int lo = nullInterval ? this.lo : other.lo;
						
						if (lo < outer.lo || lo >= outer.hi)
						{}
						else
						{
							throw new IllegalStateException("overlapping null range");
						}
					}
					
					if (hi <= other.lo)
					{
						return -1;
					}
					else if (this.lo >= other.hi)
					{
						return 1;
					}
				}
				
				// Touching ends count as overlap: 1..5 against 5..9 throws.
				if (this.lo < other.lo && hi >= other.lo || 
					hi > other.hi && this.lo <= other.hi)
				{
					throw new IllegalStateException("overlapping ranges");
				}
				
				if (this.lo > other.hi)
				{
					return 1;
				}
				else if (hi < other.lo)
				{
					return -1;
				}
				
				if (this.lo < other.lo)
				{
					return -1;
				}
				else if (hi > other.hi)
				{
					return 1;
				}
			}
		}
		
		// Reached for the same object, for equal null points, and for a range inside other, e.g.
		// 2..3 against 1..5.
		return 0;
	}

	public GroupInterval(int lo, int hi)
	{
		this(lo, hi, false);
	}
	
	private GroupInterval(int lo, int hi, boolean nullInterval)
	{
		this.lo = lo;
		this.hi = hi;
		this.nullInterval = nullInterval;
	}

	public GroupInterval(int position)
	{
		this(position, position, true);
	}
}
