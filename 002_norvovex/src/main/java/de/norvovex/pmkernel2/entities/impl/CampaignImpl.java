/*
 * Presents a campaign as a typed entity whose values live in a named-data object held by the
 * superclass as data. The constructors differ only in where that data comes from, and all of them
 * pass PMKernelEntityRealmType.CAMPAIGN and the name "Campaign" to the superclass. Each accessor
 * group maps one property to one key string, so get, set, getNull and setNull for a property act
 * on the same key. Changes go straight to the data object rather than to fields of this class.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Campaign;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class CampaignImpl
        extends AbstractEntityImpl
        implements Campaign {

    /**
     * Uses the supplied data object as is.
     */
    public CampaignImpl(EntityRealm realm, NamedDataSupport data) {
        super( realm, PMKernelEntityRealmType.CAMPAIGN, data, "Campaign" );
    }

    /**
     * Wraps a stored document; the realm is cast to AbstractEntityRealm, so any other realm type
     * fails here with ClassCastException.
     */
    public CampaignImpl(EntityRealm realm, Document document) {
        super( realm, PMKernelEntityRealmType.CAMPAIGN,
                new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
                "Campaign" );
    }

    /**
     * Starts from a new SimpleNamedDataSupport instead of a document.
     */
    public CampaignImpl(EntityRealm realm) {
        super( realm, PMKernelEntityRealmType.CAMPAIGN,
                new SimpleNamedDataSupport(), "Campaign" );
    }

    /**
     * Takes over whatever entity.getData() returns; this constructor makes no copy of its own, so
     * unless getData() copies, both entities read and write the same values.
     */
    public CampaignImpl(EntityRealm realm, AbstractEntityImpl entity) {
        super( realm, PMKernelEntityRealmType.CAMPAIGN,
                entity.getData(), "Campaign" );
    }

    /**
     * The key "Campaign" must stay equal to CampaignFields.FIELD_CAMPAIGN; the other accessors use
     * the values of the matching constants in the same way.
     */
    public String getCampaign() {
        return data.stringValue( "Campaign" );
    }

    public void setCampaign(String value) {
        data.setValue( "Campaign", value );
    }

    public boolean getNull_Campaign() {
        return data.getNull( "Campaign" );
    }

    public void setNull_Campaign() {
        data.setNull( "Campaign" );
    }

    public String getNumber() {
        return data.stringValue( "Number" );
    }

    public void setNumber(String value) {
        data.setValue( "Number", value );
    }

    public boolean getNull_Number() {
        return data.getNull( "Number" );
    }

    public void setNull_Number() {
        data.setNull( "Number" );
    }

    public String getDescription() {
        return data.stringValue( "Description" );
    }

    public void setDescription(String value) {
        data.setValue( "Description", value );
    }

    public boolean getNull_Description() {
        return data.getNull( "Description" );
    }

    public void setNull_Description() {
        data.setNull( "Description" );
    }

    public String getCampaignCategory() {
        return data.stringValue( "CampaignCategory" );
    }

    public void setCampaignCategory(String value) {
        data.setValue( "CampaignCategory", value );
    }

    public boolean getNull_CampaignCategory() {
        return data.getNull( "CampaignCategory" );
    }

    public void setNull_CampaignCategory() {
        data.setNull( "CampaignCategory" );
    }

    public String getCampaignStatus() {
        return data.stringValue( "CampaignStatus" );
    }

    public void setCampaignStatus(String value) {
        data.setValue( "CampaignStatus", value );
    }

    public boolean getNull_CampaignStatus() {
        return data.getNull( "CampaignStatus" );
    }

    public void setNull_CampaignStatus() {
        data.setNull( "CampaignStatus" );
    }

    /**
     * Dates are read with dateValue(); how the stored value is converted is up to the data object.
     */
    public Date getCampaignStart() {
        return data.dateValue( "CampaignStart" );
    }

    public void setCampaignStart(Date value) {
        data.setValue( "CampaignStart", value );
    }

    public boolean getNull_CampaignStart() {
        return data.getNull( "CampaignStart" );
    }

    public void setNull_CampaignStart() {
        data.setNull( "CampaignStart" );
    }

    public Date getCampaignEnd() {
        return data.dateValue( "CampaignEnd" );
    }

    public void setCampaignEnd(Date value) {
        data.setValue( "CampaignEnd", value );
    }

    public boolean getNull_CampaignEnd() {
        return data.getNull( "CampaignEnd" );
    }

    public void setNull_CampaignEnd() {
        data.setNull( "CampaignEnd" );
    }

    public String getNote() {
        return data.stringValue( "Note" );
    }

    public void setNote(String value) {
        data.setValue( "Note", value );
    }

    public boolean getNull_Note() {
        return data.getNull( "Note" );
    }

    public void setNull_Note() {
        data.setNull( "Note" );
    }

    /**
     * The id is not a separate key: getId and setId read and write the "Campaign" value, so
     * changing the id also changes getCampaign().
     */
    public String getId() {
        return getCampaign();
    }

    public void setId(String value) {
        setCampaign( value );
    }

}
