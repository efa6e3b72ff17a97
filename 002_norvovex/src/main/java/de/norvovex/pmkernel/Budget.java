/*
 * Declares an entity with settable begin and end dates, and an applyProjectDates operation that
 * can fail with a datastore or application exception.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Date;

public interface Budget extends Entity {

	Date getBegin();

	void setBegin( Date value );

	Date getEnd();

	void setEnd( Date value );

	public void applyProjectDates()
    throws DatastoreException, ApplicationException;
}
