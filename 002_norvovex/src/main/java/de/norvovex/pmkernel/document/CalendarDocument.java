/*
 * Exposes a stored working-time calendar document as a Calendar entity that is almost entirely
 * read-only: apart from setId, every accessor here only reads a named field. Hours, day counts and
 * limits come back as doubles, the time difference and the monthly FTE values as ints, and the
 * vacation expiry as a java.util.Date converted from the framework's DateTime. Two accessors
 * return a boxed Double instead, so a field that is absent or empty can be told apart from one
 * that holds zero. Lookup by key, saving, deletion and validation follow the same pattern as the
 * other document entities and use the application and datastore cached from the document.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.model.CalendarModel;

import java.awt.Color;
import java.util.Date;

/**
 * Calendar entity of a "Calendar" document (key field "Calendar"), the working-time calendar of a
 * filiale.
 */
public class CalendarDocument extends CalendarModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * All calendar values live in this document; nothing is cached in the wrapper, so each getter
	 * sees the document's current field.
	 */
	private Document document;
	/**
	 * Both are taken from the document in the constructor and are transient, so they are not
	 * written on serialization; find and remove use them.
	 */
	private transient Application application;
	private transient Datastore datastore;


	public CalendarDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "Calendar" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "Calendar", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The Calendar of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// The link uses this instance's datastore name, the Calendar type and the key, so only
		// calendars from the same datastore are found.
		DocumentLink link = new DocumentLink( datastore.getName(), "Calendar", Value.create( id ) );
		link.setAccessControl( false );
		try {
			// A new wrapper is returned and this instance is unchanged, so find works as a lookup
			// through any calendar instance.
			return new CalendarDocument( application.getDocument( link ) );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}

	public void remove() throws ApplicationException, DatastoreException {
		try {
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			// Logged first, then wrapped so callers only handle the declared ApplicationException.
			application.log( ex );
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		// The validity is read only after validate has run on the document as it stands now.
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		// Calendars report no state: both state accessors always return null.
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public String getFiliale() {
		return document.stringValue( "Filiale" );
	}

	@Override
	public String getDescription() {
		return document.stringValue( "Description" );
	}

	@Override
	public double getWorkingHoursDay() {
		// The primitive double return leaves no way to signal an unset field, unlike the Double
		// returned by getVacationLimit and getMaxMiscShortAbsenceDuration.
		return document.doubleValue( "WorkingHoursDay" );
	}

	@Override
	public double getWorkingHoursWeek() {
		return document.doubleValue( "WorkingHoursWeek" );
	}

	@Override
	public double getWorkingDaysWeek() {
		return document.doubleValue( "WorkingDaysWeek" );
	}

	@Override
	public double getMaxTimeExceeding() {
		return document.doubleValue( "MaxTimeExceeding" );
	}

	@Override
	public Date getVacationExpiresDate() {
		// An empty field gives a null DateTime and is returned as null instead of being converted.
		DateTime date = document.dateValue( "VacationExpiresDate" );
		return date == null ? null : date.getTime();
	}

	@Override
	public double getMaxFlexibleWorkingHours() {
		return document.doubleValue( "MaxFlexibleWorkingHours" );
	}

	@Override
	public double getMinFlexibleWorkingHours() {
		return document.doubleValue( "MinFlexibleWorkingHours" );
	}

	@Override
	public double getMaxSpecialTime() {
		return document.doubleValue( "MaxSpecialTime" );
	}

	@Override
	public double getMinSpecialTime() {
		return document.doubleValue( "MinSpecialTime" );
	}

	@Override
	public String getPeriod() {
		return document.stringValue( "Period" );
	}

	@Override
	public int getTimeDifference() {
		return document.intValue( "TimeDifference" );
	}

	@Override
	public String getNote() {
		return document.stringValue( "Note" );
	}

	@Override
	public int getFTEJanuary() {
		// In this class, each month's FTE value has its own int field and getter, January through
		// December; there is no combined accessor for the year.
		return document.intValue( "FTEJanuary" );
	}

	@Override
	public int getFTEFebruary() {
		return document.intValue( "FTEFebruary" );
	}

	@Override
	public int getFTEMarch() {
		return document.intValue( "FTEMarch" );
	}

	@Override
	public int getFTEApril() {
		return document.intValue( "FTEApril" );
	}

	@Override
	public int getFTEMay() {
		return document.intValue( "FTEMay" );
	}

	@Override
	public int getFTEJune() {
		return document.intValue( "FTEJune" );
	}

	@Override
	public int getFTEJuly() {
		return document.intValue( "FTEJuly" );
	}

	@Override
	public int getFTEAugust() {
		return document.intValue( "FTEAugust" );
	}

	@Override
	public int getFTESeptember() {
		return document.intValue( "FTESeptember" );
	}

	@Override
	public int getFTEOctober() {
		return document.intValue( "FTEOctober" );
	}

	@Override
	public int getFTENovember() {
		return document.intValue( "FTENovember" );
	}

	@Override
	public int getFTEDecember() {
		return document.intValue( "FTEDecember" );
	}

	/**
	 * The limit (days) for a special vacation kind, in the calendar field of its name; null where
	 * none is set.
	 */
	public Double getVacationLimit( WorkingTimeType wttype ) {
		// The field name is the working-time type's name, so a type named, say, SpecialLeave is
		// read from the calendar field SpecialLeave.
		String field = wttype.getName();
		// Both checks are needed: hasValue covers a field the document lacks, and isNull covers
		// one that exists but is empty. Either case gives null, while a stored 0 gives 0.0. The
		// short-circuit keeps getValue from running on a missing field.
		if ( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
			return null;
		}
		// The value is boxed only after the null checks, so an empty field never reaches
		// doubleValue here.
		return Double.valueOf( document.doubleValue( field ) );
	}

	/**
	 * Longest duration (hours) of a short absence; null where none is set.
	 */
	public Double getMaxMiscShortAbsenceDuration() {
		String field = "MaxMiscShortAbsenceDuration";
		// This uses the same absent-or-empty test as getVacationLimit, with a fixed field name
		// instead of one taken from a type.
		if ( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
			return null;
		}
		return Double.valueOf( document.doubleValue( field ) );
	}

}
