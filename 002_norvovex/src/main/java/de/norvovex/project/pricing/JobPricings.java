/*
 * Holds one job's pricing information: at most one undated entry, plus dated entries kept in date
 * order in a TreeMap. An optional maximum date, set at construction, drops dated entries that lie
 * after it when they are added. asOldStyleList and allPricings return the undated entry first,
 * then the dated ones in ascending date order.
 */
package de.norvovex.project.pricing;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * contains all JobPricings for one Job
 * This class tries to support mthod develoing within Jobs and projects. I think
 * its more a technical class
 */
public class JobPricings {
	
	/**
	 * Inclusive upper bound for dated entries; null accepts every date.
	 */
	private DateTime maxDate;
	private PricingInformation undatedPricing;
	
	public JobPricings( DateTime maxDate ) {
		this.maxDate = maxDate;
	}
	
	public PricingInformation getUndatedPricing() {
		return undatedPricing;
	}

	public void setUndatedPricing( PricingInformation undatedPricing ) {
		this.undatedPricing = undatedPricing;
	}
	
	/** only use a sortedMap here... NEVER a Vector that must be drt sorted befor 
	 * elements will be added...*/
	private SortedMap<DateTime, PricingInformation> datedPricings =
									new TreeMap<DateTime, PricingInformation>();
	
    /**
     * Returns the map's values view, in ascending date order.
     */
    public Collection<PricingInformation> getDatedPricings() {
		return datedPricings.values();
	}
    
	/**
	 * The map is keyed by date, so an entry with the same date replaces the earlier one. Example:
	 * with maxDate 31 Mar, an entry dated 31 Mar is kept and one dated 1 Apr is ignored.
	 */
	public void addDatedPricing( PricingInformation datedPricing ) {
		if ( maxDate == null || datedPricing.getDate().compare( maxDate ) <= 0 ) {
			datedPricings.put( datedPricing.getDate(), datedPricing );
		}
	}

	public void addDatedPricings( Collection<PricingInformation> datedPricings ) {
		for ( PricingInformation datedPricing : datedPricings ) {
			addDatedPricing( datedPricing );
		}
	}
	
	public List<PricingInformation> asOldStyleList() {
		List<PricingInformation> oldStyleList = new ArrayList<PricingInformation>();
		// The undated entry is added even when null, so the first element may be null;
		// hasUndatedPricing tells whether it is set.
		oldStyleList.add( undatedPricing );
		oldStyleList.addAll( datedPricings.values() );
		return oldStyleList;
	}
	
	public boolean hasUndatedPricing() {
		return undatedPricing != null;
	}
	
	public DateTime getEarliestDate() {
		// Null when there is no dated entry; otherwise the smallest key, since the map is sorted.
		return datedPricings.size() == 0 ? null : datedPricings.firstKey();
	}

	public Collection<PricingInformation> allPricings() {
		return asOldStyleList();
	}

	@Override
    public String toString() {
		StringList result = new StringList( " " );
		result.add( "undated:" );
		result.add( undatedPricing == null ? "-" : undatedPricing.toString() );
		result.add( "dated:" );
		result.add( datedPricings.values().toString() );
		if ( maxDate != null ) {
			result.add( "(max: " + maxDate.getDateString() + ")" );
		}
		return result.toString();
	}
	
}
