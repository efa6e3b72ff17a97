package de.norvovex.modules.msproject;

import java.util.Comparator;
import java.util.HashMap;

/**
 * This utility class implements a comparator for getting MSProject Records
 * ordered by their 'Order' value.
 *
 */
class RecordsSorter implements Comparator<HashMap<String, String>> {  

	@Override
	public int compare( HashMap<String, String> map1, HashMap<String, String> map2 ) {
		// Each map must hold a parseable integer under "Order"; a missing or non-numeric value
		// throws instead of sorting.
		int order1 = Integer.parseInt( map1.get( "Order" ) );
		int order2 = Integer.parseInt( map2.get( "Order" ) );
		if ( order1 > order2 ) {
			return 1;
		} else if ( order1 < order2 ) {
			return -1;
		} else {
			return 0;
		}
	}
	
}
