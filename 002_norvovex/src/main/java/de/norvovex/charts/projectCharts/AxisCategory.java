/*
 * Represents one category on a chart axis, identified either by a time period or by a string key,
 * each with a display caption, plus a shared OTHER sentinel that has neither. Equality, hashing
 * and ordering all branch on which kind a category is. Time-period categories compare by period.
 * Key categories hash and match by key but sort by caption. OTHER matches only itself and sorts
 * first.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.util.TimePeriod;

public class AxisCategory implements Comparable
{
	protected String key;
	protected String caption;
	private TimePeriod timePeriod;
	
	/**
	 * Sentinel built by the private constructor, so its key, caption and period are all null; the
	 * methods below recognise it only by identity.
	 */
	public static AxisCategory OTHER = new AxisCategory();
	
	
	private AxisCategory()
	{
	}
	
	
	public AxisCategory( TimePeriod timePeriod, String caption )
	{
		this.timePeriod = timePeriod;
		this.caption = caption;
	}
	
	
	public AxisCategory( String key, String caption )
	{
		this.key = key;
		this.caption = caption;
	}
	
	
	public boolean isTimePeriod()
	{
		return( timePeriod != null );
	}
	
	
	/**
	 * Returns the key. 
	 * @return the key
	 */
	public String getKey()
	{
		return( key );
	}

	
	/**
	 * Returns the caption. 
	 * @return the caption
	 */
	public String getCaption()
	{
		return( caption );
	}

	
	/**
	 * Returns the timePeriod. 
	 * @return the timePeriod
	 */
	public TimePeriod getTimePeriod()
	{
		return( timePeriod );
	}


	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// OTHER has a null key and period, so it falls back to identity hashing; without this
		// check key.hashCode() would throw.
		if( this == OTHER )
		{
			return( super.hashCode() );
		}
		if( isTimePeriod() )
		{
			return( timePeriod.hashCode() );
		}
		else
		{
			return( key.hashCode() );
		}
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return( "'" + key + "' '" + caption + "'" );
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj )
	{
		// Equality compares the periods of time-period categories and the keys of the rest;
		// OTHER equals only itself.
		if( this == obj )
		{
			return( true );
		}
		if( !( obj instanceof AxisCategory ) )
		{
			return( false );
		}
		AxisCategory other = (AxisCategory) obj;
		if( this == OTHER || other == OTHER )
		{
			return( false );
		}
		if( isTimePeriod() )
		{
			return( timePeriod.equals( other.getTimePeriod() ) );
		}
		// A key category never equals a time-period category, even though the other's key would be
		// null.
		return( !other.isTimePeriod() && key.equals( other.getKey() ) );
	}


	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo( Object o )
	{
		if( this == o )
		{
			return( 0 );
		}
		AxisCategory other = (AxisCategory) o;
		// Returning 1 when the other side is OTHER, and -1 when this is OTHER, places OTHER before
		// every other category in ascending order.
		if( other == OTHER )
		{
			return( 1 );
		}
		else
		if( this == OTHER )
		{
			return( -1 );
		}
		if( isTimePeriod() )
		{
			return( timePeriod.compareTo( other.getTimePeriod() ) );
		}
		else
		{
			return( caption.compareTo( other.getCaption() ) );
		}
	}


}
