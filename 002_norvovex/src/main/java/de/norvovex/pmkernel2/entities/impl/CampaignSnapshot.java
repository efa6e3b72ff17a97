/*
 * Holds a detached copy of a Campaign's eight values in SnapshotValue wrappers, using the same
 * unset/set rule as CallSnapshot: a null wrapper means unset and makes the getter return the
 * DEFAULT_ constant. The copy constructor fills every wrapper from the original's getters. Setters
 * replace wrappers, setNull_X removes them, and has() reports which wrappers exist. The id is not
 * stored separately but aliases the campaign field. The Entity methods give fixed answers and
 * never reach a datastore.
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

import de.norvovex.pmkernel2.entities.Campaign;

import java.util.Date;

public class CampaignSnapshot
        extends AbstractSnapshotEntity
        implements Campaign {

    /**
     * Also serves as the id: getId and setId below go through this field.
     */
    private SnapshotValue campaign;

    private SnapshotValue number;

    private SnapshotValue description;

    private SnapshotValue campaignCategory;

    private SnapshotValue campaignStatus;

    private SnapshotValue campaignStart;

    private SnapshotValue campaignEnd;

    private SnapshotValue note;

    /**
     * Starts with every wrapper null, so each getter returns its DEFAULT_ constant and has() is
     * false for all keys until a setter runs.
     */
    public CampaignSnapshot() {
        super();
    }

    /**
     * Unlike CallSnapshot, nothing here catches DataNotFoundException. Because each setter wraps
     * even a null value, has() is true for all eight keys after construction.
     */
    public CampaignSnapshot(Campaign original) {
        super();
        setCampaign( original.getCampaign() );
        setNumber( original.getNumber() );
        setDescription( original.getDescription() );
        setCampaignCategory( original.getCampaignCategory() );
        setCampaignStatus( original.getCampaignStatus() );
        setCampaignStart( original.getCampaignStart() );
        setCampaignEnd( original.getCampaignEnd() );
        setNote( original.getNote() );
    }

    /**
     * Example: after setNull_Campaign(), getCampaign() and getId() both return DEFAULT_Campaign,
     * and has("campaign") is false.
     */
    public String getCampaign() {
        if ( getNull_Campaign() ) {
            return DEFAULT_Campaign;
        }
        return campaign.stringValue();
    }

    /**
     * A null argument still creates a wrapper, so has("campaign") stays true; only
     * setNull_Campaign() clears it.
     */
    public void setCampaign(String value) {
        campaign = new SnapshotValue( value );
    }

    /**
     * Checks both for a missing wrapper and for a wrapper that reports a null value.
     */
    public boolean getNull_Campaign() {
        return campaign == null || campaign.isNull();
    }

    public void setNull_Campaign() {
        campaign = null;
    }

    public String getNumber() {
        if ( getNull_Number() ) {
            return DEFAULT_Number;
        }
        return number.stringValue();
    }

    public void setNumber(String value) {
        number = new SnapshotValue( value );
    }

    public boolean getNull_Number() {
        return number == null || number.isNull();
    }

    public void setNull_Number() {
        number = null;
    }

    public String getDescription() {
        if ( getNull_Description() ) {
            return DEFAULT_Description;
        }
        return description.stringValue();
    }

    public void setDescription(String value) {
        description = new SnapshotValue( value );
    }

    public boolean getNull_Description() {
        return description == null || description.isNull();
    }

    public void setNull_Description() {
        description = null;
    }

    public String getCampaignCategory() {
        if ( getNull_CampaignCategory() ) {
            return DEFAULT_CampaignCategory;
        }
        return campaignCategory.stringValue();
    }

    public void setCampaignCategory(String value) {
        campaignCategory = new SnapshotValue( value );
    }

    public boolean getNull_CampaignCategory() {
        return campaignCategory == null || campaignCategory.isNull();
    }

    public void setNull_CampaignCategory() {
        campaignCategory = null;
    }

    public String getCampaignStatus() {
        if ( getNull_CampaignStatus() ) {
            return DEFAULT_CampaignStatus;
        }
        return campaignStatus.stringValue();
    }

    public void setCampaignStatus(String value) {
        campaignStatus = new SnapshotValue( value );
    }

    public boolean getNull_CampaignStatus() {
        return campaignStatus == null || campaignStatus.isNull();
    }

    public void setNull_CampaignStatus() {
        campaignStatus = null;
    }

    /**
     * Unwraps with dateValue() only when a wrapper is present and does not report null.
     */
    public Date getCampaignStart() {
        if ( getNull_CampaignStart() ) {
            return DEFAULT_CampaignStart;
        }
        return campaignStart.dateValue();
    }

    public void setCampaignStart(Date value) {
        campaignStart = new SnapshotValue( value );
    }

    public boolean getNull_CampaignStart() {
        return campaignStart == null || campaignStart.isNull();
    }

    public void setNull_CampaignStart() {
        campaignStart = null;
    }

    public Date getCampaignEnd() {
        if ( getNull_CampaignEnd() ) {
            return DEFAULT_CampaignEnd;
        }
        return campaignEnd.dateValue();
    }

    public void setCampaignEnd(Date value) {
        campaignEnd = new SnapshotValue( value );
    }

    public boolean getNull_CampaignEnd() {
        return campaignEnd == null || campaignEnd.isNull();
    }

    public void setNull_CampaignEnd() {
        campaignEnd = null;
    }

    public String getNote() {
        if ( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }

    public void setNote(String value) {
        note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    public void setNull_Note() {
        note = null;
    }

    /**
     * has("id") returns false in every case because "id" is not a key there; the id's presence
     * shows under "campaign".
     */
    public String getId() {
        return getCampaign();
    }

    /**
     * Writes the campaign value, so a later getCampaign() returns the new id.
     */
    public void setId(String value) {
        setCampaign( value );
    }

    /**
     * Returns true when the field is set (wrapper is not null). Keys are lower camel case, e.g.
     * "campaignStart", not the capitalised CampaignFields names. Unknown names return false; a
     * null name throws NullPointerException.
     */
    public boolean has(String field) {
        if ( field.equals( "campaign" ) ) {
            return campaign != null;
        }
        if ( field.equals( "number" ) ) {
            return number != null;
        }
        if ( field.equals( "description" ) ) {
            return description != null;
        }
        if ( field.equals( "campaignCategory" ) ) {
            return campaignCategory != null;
        }
        if ( field.equals( "campaignStatus" ) ) {
            return campaignStatus != null;
        }
        if ( field.equals( "campaignStart" ) ) {
            return campaignStart != null;
        }
        if ( field.equals( "campaignEnd" ) ) {
            return campaignEnd != null;
        }
        if ( field.equals( "note" ) ) {
            return note != null;
        }
        return false;
    }

    /**
     * From here on the Entity methods return fixed null, false or true answers, and save, remove,
     * reload and setIndividualAccessRights do nothing; isPersistent() is false.
     */
    public EntityType getEntityType() {
        return null;
    }

    public EntityRealm getRealm() {
        return null;
    }

    public DocumentValidity checkValid() {
        return null;
    }

    public void save()
            throws ApplicationException, DatastoreException {
    }

    public void save(UpdateHints updateHints)
            throws ApplicationException, DatastoreException {
    }

    public void remove()
            throws ApplicationException, DatastoreException {
    }

    public boolean getRemoveAllowed() {
        return false;
    }

    /**
     * Updates are reported as allowed, but only the wrappers in this object change, since save()
     * does nothing.
     */
    public boolean getUpdateAllowed() {
        return true;
    }

    public String getCaption(boolean includeType) {
        return null;
    }

    public void reload() throws DatastoreException {
    }

    /**
     * Returns false for any argument, even this object, so two snapshots of the same campaign
     * never compare equal through this method.
     */
    public boolean equals(Entity entity) {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    /**
     * No view is built; createView returns null for any application.
     */
    public View createView(Application application) {
        return null;
    }

    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
    }

    public boolean rightsHaveChanged() {
        return false;
    }

}
