/*
 * Keeps a detached copy of a CostCenter's seven values, each wrapped in its own SnapshotValue
 * field rather than read from a store. The copy constructor pulls every value through the
 * original's getters and stores it with the matching setter, so afterwards all seven fields are
 * non-null. Each getter returns the matching DEFAULT_ constant when its field is absent or its
 * wrapper reports isNull, and otherwise unwraps the value. The setNull_ methods drop the wrapper,
 * which has() then reports as missing. The id is not a field of its own but the cost center value.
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

import de.norvovex.pmkernel2.entities.CostCenter;

import java.util.Date;

public class CostCenterSnapshot extends AbstractSnapshotEntity
	implements CostCenter {


	/**
	 * A null reference means never set or cleared, while a non-null wrapper can still report
	 * isNull. That is why getNull_CostCenter checks both but has checks only the reference; the
	 * other six fields follow the same rule.
	 */
	private SnapshotValue costCenter;

	private SnapshotValue description;

	private SnapshotValue bookingID;

	private SnapshotValue validBeginDate;

	private SnapshotValue validEndDate;

	private SnapshotValue shortText;

	private SnapshotValue note;

	
	public CostCenterSnapshot () {
	}

	
	/**
	 * The original must not be null, since its first getter is called at once. Values are copied
	 * in field order, and whatever each getter returns, a default included, is wrapped, so has()
	 * is true for all seven names on the result.
	 */
	public CostCenterSnapshot ( CostCenter original ) {
	
		setCostCenter( original.getCostCenter() );
	

		setDescription( original.getDescription() );
	

		setBookingID( original.getBookingID() );
	

		setValidBeginDate( original.getValidBeginDate() );
	

		setValidEndDate( original.getValidEndDate() );
	

		setShortText( original.getShortText() );
	

		setNote( original.getNote() );
	
	}

	

			

	/**
	 * For example, after setNull_CostCenter() this returns DEFAULT_CostCenter, and after
	 * setCostCenter("4711") it returns whatever the wrapper's stringValue() gives back.
	 */
	public String getCostCenter() {
        if( getNull_CostCenter()) {
        	return DEFAULT_CostCenter;
        } else {
			return costCenter.stringValue();
        }
	}


	public void setCostCenter( String value ) {
		// Each call builds a new wrapper and discards the old one, so even a null argument makes
		// the field present for has().
		this.costCenter = new SnapshotValue( value );
	}

	/**
	 * True both for a missing wrapper and for one that reports isNull; every getter consults this
	 * first, so it decides between the default and the stored value.
	 */
	public boolean getNull_CostCenter() {
        return costCenter == null || costCenter.isNull();
    }

	/**
	 * Clearing drops the SnapshotValue entirely, which also flips has("costCenter") to false.
	 */
	public void setNull_CostCenter() {
		this.costCenter = null;
	}

			

	public String getDescription() {
        if( getNull_Description()) {
        	return DEFAULT_Description;
        } else {
			return description.stringValue();
        }
	}


	public void setDescription( String value ) {
		this.description = new SnapshotValue( value );
	}

	public boolean getNull_Description() {
        return description == null || description.isNull();
    }

	public void setNull_Description() {
		this.description = null;
	}

			

	public String getBookingID() {
        if( getNull_BookingID()) {
        	return DEFAULT_BookingID;
        } else {
			return bookingID.stringValue();
        }
	}


	public void setBookingID( String value ) {
		this.bookingID = new SnapshotValue( value );
	}

	public boolean getNull_BookingID() {
        return bookingID == null || bookingID.isNull();
    }

	public void setNull_BookingID() {
		this.bookingID = null;
	}

			

	/**
	 * Same pattern as the string getters, but unwraps through dateValue(); an unset or cleared
	 * begin date yields DEFAULT_ValidBeginDate.
	 */
	public Date getValidBeginDate() {
        if( getNull_ValidBeginDate()) {
        	return DEFAULT_ValidBeginDate;
        } else {
			return validBeginDate.dateValue();
        }
	}


	public void setValidBeginDate( Date value ) {
		this.validBeginDate = new SnapshotValue( value );
	}

	public boolean getNull_ValidBeginDate() {
        return validBeginDate == null || validBeginDate.isNull();
    }

	public void setNull_ValidBeginDate() {
		this.validBeginDate = null;
	}

			

	public Date getValidEndDate() {
        if( getNull_ValidEndDate()) {
        	return DEFAULT_ValidEndDate;
        } else {
			return validEndDate.dateValue();
        }
	}


	public void setValidEndDate( Date value ) {
		this.validEndDate = new SnapshotValue( value );
	}

	public boolean getNull_ValidEndDate() {
        return validEndDate == null || validEndDate.isNull();
    }

	public void setNull_ValidEndDate() {
		this.validEndDate = null;
	}

			

	public String getShortText() {
        if( getNull_ShortText()) {
        	return DEFAULT_ShortText;
        } else {
			return shortText.stringValue();
        }
	}


	public void setShortText( String value ) {
		this.shortText = new SnapshotValue( value );
	}

	public boolean getNull_ShortText() {
        return shortText == null || shortText.isNull();
    }

	public void setNull_ShortText() {
		this.shortText = null;
	}

			

	public String getNote() {
        if( getNull_Note()) {
        	return DEFAULT_Note;
        } else {
			return note.stringValue();
        }
	}


	public void setNote( String value ) {
		this.note = new SnapshotValue( value );
	}

	public boolean getNull_Note() {
        return note == null || note.isNull();
    }

	public void setNull_Note() {
		this.note = null;
	}

			

	/**
	 * The id is the cost center value itself, so setId and setCostCenter write the same field and
	 * has("costCenter") covers both.
	 */
	public String getId() {
        return getCostCenter();
	}


	public void setId( String value ) {
        setCostCenter( value );
	}

	/**
	 * Returns true when the field holds a value, not when it was never set or was cleared; names
	 * are the lower camel case field names, and unknown names give false.
	 */
	@Override
	public boolean has ( String field ) {

		// Names are compared with equals on the argument, so a null name throws
		// NullPointerException and the match is case-sensitive: "CostCenter" returns false.
		if ( field.equals( "costCenter" ) ) {
			return this.costCenter != null;
		} 

		if ( field.equals( "description" ) ) {
			return this.description != null;
		} 

		if ( field.equals( "bookingID" ) ) {
			return this.bookingID != null;
		} 

		if ( field.equals( "validBeginDate" ) ) {
			return this.validBeginDate != null;
		} 

		if ( field.equals( "validEndDate" ) ) {
			return this.validEndDate != null;
		} 

		if ( field.equals( "shortText" ) ) {
			return this.shortText != null;
		} 

		if ( field.equals( "note" ) ) {
			return this.note != null;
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
	public void save () throws ApplicationException, DatastoreException {
	}

	@Override
	public void save ( UpdateHints updateHints ) throws ApplicationException, 
			DatastoreException {
	}

	@Override
	public void remove () throws ApplicationException, DatastoreException {
	}

	@Override
	public boolean getRemoveAllowed () {
		return false;
	}
	
	@Override
	public boolean getUpdateAllowed () {
		return true;
	}
	
	@Override
	public String getCaption ( boolean includeType ) {
		return null;
	}

	@Override
	public void reload () throws DatastoreException {
	}

	public boolean equals ( Entity entity ) {
		return false;
	}

	public boolean isPersistent () {
		return false;
	}

	@Override
	public boolean getReadAllowed () {
		return true;
	}

	@Override
	public View createView( Application application ) {
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights () {
		return null;
	}

	@Override
	public void setIndividualAccessRights (
		IndividualAccessRights individualAccessRights ) {
	}

	@Override
	public boolean rightsHaveChanged () {
		return false;
	}
}
