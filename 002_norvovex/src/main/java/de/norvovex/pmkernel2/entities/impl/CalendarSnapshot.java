/*
 * Keeps a detached copy of a Calendar's values, with one SnapshotValue slot per field, and exposes
 * them through the framework's entity interfaces. The copying constructor reads each value through
 * the source's getters and stores it through this class's setters, so every slot is filled once it
 * has run. Reads fall back to a DEFAULT_ constant for text and date fields, and to 0 for numeric
 * fields, whenever a slot is empty or wraps a null value. The id has no slot of its own: getId and
 * setId read and write the filiale slot, and has() reports which slots have been assigned at all.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Calendar;

import java.util.Date;

public class CalendarSnapshot
extends AbstractSnapshotEntity
implements Calendar
{


	/**
	 * A slot is null when the field was never set or was cleared by setNull_. A non-null slot may
	 * still wrap a null value. The getNull_ tests treat both cases as null, while has() treats
	 * only the empty slot as absent.
	 */
	private SnapshotValue filiale;
	private SnapshotValue description;
	private SnapshotValue workingHoursDay;
	private SnapshotValue workingHoursWeek;
	private SnapshotValue workingDaysWeek;
	private SnapshotValue vacationExpiresDate;
	private SnapshotValue maxFlexibleWorkingHours;
	private SnapshotValue minFlexibleWorkingHours;
	private SnapshotValue maxSpecialTime;
	private SnapshotValue minSpecialTime;
	private SnapshotValue period;
	private SnapshotValue timeDifference;
	private SnapshotValue note;


	/**
	 * Starts with all thirteen slots null. Every getNull_ test then returns true, every getter
	 * returns its default or 0, and has() returns false for each name.
	 */
	public CalendarSnapshot() {
	}


	/**
	 * The numeric getters return primitives, so the copy stores a number for those fields even
	 * when the source had no value, and that distinction is lost. The setters always create a
	 * slot, so has() returns true for every field afterwards. The original must not be null,
	 * because its getters are called directly.
	 */
	public CalendarSnapshot( Calendar original ) {
		setFiliale( original.getFiliale() );
		setDescription( original.getDescription() );
		setWorkingHoursDay( original.getWorkingHoursDay() );
		setWorkingHoursWeek( original.getWorkingHoursWeek() );
		setWorkingDaysWeek( original.getWorkingDaysWeek() );
		setVacationExpiresDate( original.getVacationExpiresDate() );
		setMaxFlexibleWorkingHours( original.getMaxFlexibleWorkingHours() );
		setMinFlexibleWorkingHours( original.getMinFlexibleWorkingHours() );
		setMaxSpecialTime( original.getMaxSpecialTime() );
		setMinSpecialTime( original.getMinSpecialTime() );
		setPeriod( original.getPeriod() );
		setTimeDifference( original.getTimeDifference() );
		setNote( original.getNote() );
	}


	/**
	 * Falls back to DEFAULT_Filiale when the slot is empty or wraps null, and otherwise returns
	 * the stored string. This value doubles as the id.
	 */
	public String getFiliale() {
		if( getNull_Filiale() ) return DEFAULT_Filiale;
		return filiale.stringValue();
	}


	/**
	 * Always replaces the slot with a new wrapper, even for a null argument, so has("filiale")
	 * becomes true. Because getId reads this same slot, the id changes too.
	 */
	public void setFiliale( String value ) {
		filiale = new SnapshotValue( value );
	}


	/**
	 * True both for a slot that was never set and for one wrapping a null value. Use this, not a
	 * comparison of getFiliale with the default, to tell an unset value from one that happens to
	 * equal the default.
	 */
	public boolean getNull_Filiale() {
		return filiale == null || filiale.isNull();
	}


	/**
	 * Drops the slot entirely, so unlike setFiliale(null) it also makes has("filiale") false.
	 */
	public void setNull_Filiale() {
		filiale = null;
	}


	public String getDescription() {
		if( getNull_Description() ) return DEFAULT_Description;
		return description.stringValue();
	}


	public void setDescription( String value ) {
		description = new SnapshotValue( value );
	}


	public boolean getNull_Description() {
		return description == null || description.isNull();
	}


	public void setNull_Description() {
		description = null;
	}


	/**
	 * An empty slot returns 0, so a stored 0 and a missing value look the same here;
	 * getNull_WorkingHoursDay tells them apart. The other double getters and getTimeDifference
	 * behave the same way.
	 */
	public double getWorkingHoursDay() {
		if( getNull_WorkingHoursDay() ) return 0;
		return workingHoursDay.doubleValue();
	}


	public void setWorkingHoursDay( double value ) {
		workingHoursDay = new SnapshotValue( value );
	}


	public boolean getNull_WorkingHoursDay() {
		return workingHoursDay == null || workingHoursDay.isNull();
	}


	public void setNull_WorkingHoursDay() {
		workingHoursDay = null;
	}


	public double getWorkingHoursWeek() {
		if( getNull_WorkingHoursWeek() ) return 0;
		return workingHoursWeek.doubleValue();
	}


	public void setWorkingHoursWeek( double value ) {
		workingHoursWeek = new SnapshotValue( value );
	}


	public boolean getNull_WorkingHoursWeek() {
		return workingHoursWeek == null || workingHoursWeek.isNull();
	}


	public void setNull_WorkingHoursWeek() {
		workingHoursWeek = null;
	}


	public double getWorkingDaysWeek() {
		if( getNull_WorkingDaysWeek() ) return 0;
		return workingDaysWeek.doubleValue();
	}


	public void setWorkingDaysWeek( double value ) {
		workingDaysWeek = new SnapshotValue( value );
	}


	public boolean getNull_WorkingDaysWeek() {
		return workingDaysWeek == null || workingDaysWeek.isNull();
	}


	public void setNull_WorkingDaysWeek() {
		workingDaysWeek = null;
	}


	/**
	 * When unset, this returns DEFAULT_VacationExpiresDate rather than the stored slot's date.
	 */
	public Date getVacationExpiresDate() {
		if( getNull_VacationExpiresDate() ) return DEFAULT_VacationExpiresDate;
		return vacationExpiresDate.dateValue();
	}


	public void setVacationExpiresDate( Date value ) {
		vacationExpiresDate = new SnapshotValue( value );
	}


	public boolean getNull_VacationExpiresDate() {
		return vacationExpiresDate == null || vacationExpiresDate.isNull();
	}


	public void setNull_VacationExpiresDate() {
		vacationExpiresDate = null;
	}


	public double getMaxFlexibleWorkingHours() {
		if( getNull_MaxFlexibleWorkingHours() ) return 0;
		return maxFlexibleWorkingHours.doubleValue();
	}


	public void setMaxFlexibleWorkingHours( double value ) {
		maxFlexibleWorkingHours = new SnapshotValue( value );
	}


	public boolean getNull_MaxFlexibleWorkingHours() {
		return maxFlexibleWorkingHours == null || maxFlexibleWorkingHours.isNull();
	}


	public void setNull_MaxFlexibleWorkingHours() {
		maxFlexibleWorkingHours = null;
	}


	public double getMinFlexibleWorkingHours() {
		if( getNull_MinFlexibleWorkingHours() ) return 0;
		return minFlexibleWorkingHours.doubleValue();
	}


	public void setMinFlexibleWorkingHours( double value ) {
		minFlexibleWorkingHours = new SnapshotValue( value );
	}


	public boolean getNull_MinFlexibleWorkingHours() {
		return minFlexibleWorkingHours == null || minFlexibleWorkingHours.isNull();
	}


	public void setNull_MinFlexibleWorkingHours() {
		minFlexibleWorkingHours = null;
	}


	public double getMaxSpecialTime() {
		if( getNull_MaxSpecialTime() ) return 0;
		return maxSpecialTime.doubleValue();
	}


	public void setMaxSpecialTime( double value ) {
		maxSpecialTime = new SnapshotValue( value );
	}


	public boolean getNull_MaxSpecialTime() {
		return maxSpecialTime == null || maxSpecialTime.isNull();
	}


	public void setNull_MaxSpecialTime() {
		maxSpecialTime = null;
	}


	public double getMinSpecialTime() {
		if( getNull_MinSpecialTime() ) return 0;
		return minSpecialTime.doubleValue();
	}


	public void setMinSpecialTime( double value ) {
		minSpecialTime = new SnapshotValue( value );
	}


	public boolean getNull_MinSpecialTime() {
		return minSpecialTime == null || minSpecialTime.isNull();
	}


	public void setNull_MinSpecialTime() {
		minSpecialTime = null;
	}


	public String getPeriod() {
		if( getNull_Period() ) return DEFAULT_Period;
		return period.stringValue();
	}


	public void setPeriod( String value ) {
		period = new SnapshotValue( value );
	}


	public boolean getNull_Period() {
		return period == null || period.isNull();
	}


	public void setNull_Period() {
		period = null;
	}


	/**
	 * Reads the slot as an int; as with the double fields, an empty slot yields 0.
	 */
	public int getTimeDifference() {
		if( getNull_TimeDifference() ) return 0;
		return timeDifference.intValue();
	}


	public void setTimeDifference( int value ) {
		timeDifference = new SnapshotValue( value );
	}


	public boolean getNull_TimeDifference() {
		return timeDifference == null || timeDifference.isNull();
	}


	public void setNull_TimeDifference() {
		timeDifference = null;
	}


	public String getNote() {
		if( getNull_Note() ) return DEFAULT_Note;
		return note.stringValue();
	}


	public void setNote( String value ) {
		note = new SnapshotValue( value );
	}


	public boolean getNull_Note() {
		return note == null || note.isNull();
	}


	public void setNull_Note() {
		note = null;
	}


	/**
	 * The id is the filiale value itself, so an unset filiale yields DEFAULT_Filiale as the id.
	 */
	@Override
	public String getId() {
		return getFiliale();
	}


	/**
	 * Writes the filiale slot, so after setId("X"), getFiliale also returns "X".
	 */
	public void setId( String value ) {
		setFiliale( value );
	}


	/**
	 * Answers whether a slot has been assigned, not whether it holds a value. A field set to null
	 * through its setter counts as present, while one cleared by setNull_ does not. Names are the
	 * lower-camel field names, compared case-sensitively. An unknown name returns false, and a
	 * null name throws NullPointerException from field.equals.
	 */
	@Override
	public boolean has( String field ) {
		if( field.equals( "filiale" ) ) {
			return filiale != null;
		} else if( field.equals( "description" ) ) {
			return description != null;
		} else if( field.equals( "workingHoursDay" ) ) {
			return workingHoursDay != null;
		} else if( field.equals( "workingHoursWeek" ) ) {
			return workingHoursWeek != null;
		} else if( field.equals( "workingDaysWeek" ) ) {
			return workingDaysWeek != null;
		} else if( field.equals( "vacationExpiresDate" ) ) {
			return vacationExpiresDate != null;
		} else if( field.equals( "maxFlexibleWorkingHours" ) ) {
			return maxFlexibleWorkingHours != null;
		} else if( field.equals( "minFlexibleWorkingHours" ) ) {
			return minFlexibleWorkingHours != null;
		} else if( field.equals( "maxSpecialTime" ) ) {
			return maxSpecialTime != null;
		} else if( field.equals( "minSpecialTime" ) ) {
			return minSpecialTime != null;
		} else if( field.equals( "period" ) ) {
			return period != null;
		} else if( field.equals( "timeDifference" ) ) {
			return timeDifference != null;
		} else if( field.equals( "note" ) ) {
			return note != null;
		}
		return false;
	}


	@Override
	public EntityType getEntityType() {
	
		return null;
	}


	@Override
	public EntityRealm getRealm() {
	
		return null;
	}


	@Override
	public DocumentValidity checkValid() {
	
		return null;
	}





	@Override
	public void save() throws ApplicationException, DatastoreException {
	
		
	}


	@Override
	public void save( UpdateHints updateHints )
	throws ApplicationException, DatastoreException {
	
		
	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {
	
		
	}


	@Override
	public boolean getRemoveAllowed() {
	
		return false;
	}


	@Override
	public boolean getUpdateAllowed() {
	
		return true;
	}


	@Override
	public String getCaption( boolean includeType ) {
	
		return null;
	}


	@Override
	public void reload() throws DatastoreException {
	
		
	}





	public boolean equals( Entity entity ) {
	
		return false;
	}


	public boolean isPersistent() {
	
		return false;
	}





	@Override
	public boolean getReadAllowed() {
	
		return true;
	}


	@Override
	public View createView( Application application ) {
	
		return null;
	}


	@Override
	public IndividualAccessRights getIndividualAccessRights() {
	
		return null;
	}


	@Override
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
	
		
	}


	@Override
	public boolean rightsHaveChanged() {
	
		return false;
	}


}
