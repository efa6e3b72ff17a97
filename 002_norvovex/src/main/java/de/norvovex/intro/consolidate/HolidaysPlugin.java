/*
 * Narrows WorkingTimePlugin to holiday-type working times and wraps each result as a
 * HolidaysEntry. The constructor computes the excluded presence types once. createEntry uses the
 * entity realm and view config inherited from the base class.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.WorkingTime;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class HolidaysPlugin extends WorkingTimePlugin {

	private Collection<WorkingTimeType> excludedPresences = new HashSet<WorkingTimeType>();
	
	public HolidaysPlugin(Application application, PMEntityRealm entityRealm) {
		super( application, entityRealm );
		
		// Every type not in getConsolidateHolidays is excluded: with types A, B and C and holidays
		// {B}, the excluded set becomes {A, C}.
		Collection<WorkingTimeType> all = WorkingTimeType.getAll();
		
		for ( WorkingTimeType wt : all ) {
			
			if ( !WorkingTimeType.getConsolidateHolidays().contains( wt ) ) {
				excludedPresences.add( wt );
			}
			
		}
		
	}

	@Override
	public String getName() {
		return "Holidays";
	}

	@Override
	protected ConsolidateEntry createEntry(Document document, Date today) {
		WorkingTime entity = (WorkingTime)entityRealm.create( document );
		
        return HolidaysEntry.createEntry(this, entity, today, config.createCaption( document ));
	}

	@Override
	protected Collection<WorkingTimeType> getExcludedPresences() {
		return excludedPresences;
	}

}
