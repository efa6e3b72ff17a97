/*
 * Lists public holidays for the current user's branch as read-only consolidate entries.
 * loadEntries walks the requested window day by day and asks Projectile for a Holiday on each day,
 * using the employee's getFiliale value. For each hit it loads the holiday's document to build a
 * caption and wraps the result with BankHolidayEntry.createEntry. The plugin offers no click
 * action, no overdue date, no new entries and no auto-close.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Holiday;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BankHolidayPlugin implements ConsolidatePlugin,
		ApplicationComponent {

	private Application application;
	private PMEntityRealm entityRealm;

	public BankHolidayPlugin(Application application,
			PMEntityRealm entityRealm) {
		this.application = application;
		this.entityRealm = entityRealm;
	}

	@Override
	public String getName() {
		return "BankHolidays";
	}

	public List<ConsolidateEntry> loadEntries(Date start, Date end, boolean loadClosed) {
		Projectile projectile = getProjectile();

		Document employeeDocument = projectile.getUser();

		// Without a current user there is no employee and no branch to look up, so nothing is
		// listed.
		if ( employeeDocument == null ) {
			return Collections.emptyList();
		}
		
		DateTime today = application.now();
		today.setMidnight(false);

		// Unless closed entries are wanted, days before today are dropped by raising start to
		// today; a window starting three days ago then begins today.
		if ( !loadClosed && start.before(today.getTime())) {
			start = today.getTime();
		}
		
		// iterate only up to the day before the end date
		DateTime endDate = new DateTime(end);
		// Example: start Monday and end Wednesday turns end into Tuesday, so Monday and Tuesday
		// are checked and the end date itself is excluded.
		endDate.add(Calendar.DAY_OF_MONTH, -1);
		end = endDate.getTime();
		
		List<ConsolidateEntry> result = new ArrayList<>();

		Employee employee = (Employee)entityRealm.create(employeeDocument);
		
		String filiale = employee.getFiliale();

		Iterator<Date> i = DateUtils.iterator(start, end);
		
		while ( i.hasNext() ) {
		    
		    // One holiday lookup per day; a day without a holiday for this branch yields null and
		    // adds nothing.
		    Holiday holiday = projectile.getHoliday(filiale, new PureDate(i.next()));
		    
		    if ( holiday != null ) {
				
                Document document = null;

                try {
                
                    document = application.load(holiday.createLink());
                    
                    LocalizedString caption = projectile.getConsolidateViewConfig().createCaption(document);
        	    
                    ConsolidateEntry entry = BankHolidayEntry.createEntry(this, holiday, today.getTime(), caption);
        
                    result.add(entry);

                } catch (DataNotFoundException e) {
                    // A holiday whose document can't be loaded is logged and skipped, and the
                    // remaining days are still processed.
                    application.log(e);
                }
		    }
		    
		}

		return result;
	}

	public void actionPerformed(ActionEvent actionEvent) throws Exception {
	    // no action on bank holidays
	}

	public Date findEarliestOverdue() {
        return null;
	}

	private Projectile getProjectile() {
		return application.getComponentOfType( Projectile.class );
	}

	public boolean getSupportsNewEntry() {
		return false;
	}

	public void createNew(DateTime date, String text) {
		// nothing to do
	}

	public boolean getSupportsAutoClose() {
		return false;
	}

}
