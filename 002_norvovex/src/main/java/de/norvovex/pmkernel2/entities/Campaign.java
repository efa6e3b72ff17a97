/*
 * Declares a campaign record built from strings and two dates. Each attribute has a getter, a
 * setter, a getNull_ query, a no-argument setNull_ method and a DEFAULT_ constant, and every
 * DEFAULT_ constant is null. No attribute refers to another entity, so no getter declares
 * DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Date;

/**
 * Interface for entity Campaign
 */
public interface Campaign extends Entity {

	/**
	 * Attribute Campaign
	 */
    public static final String DEFAULT_Campaign = null;

    /**
     * Getter/Setter Campaign
     */
    public String getCampaign();

    public void setCampaign( String p );

    public boolean getNull_Campaign();

    public void setNull_Campaign();

	/**
	 * Attribute Number
	 */
    public static final String DEFAULT_Number = null;

    /**
     * Getter/Setter Number
     */
    public String getNumber();

    /**
     * Number is a String, so it can hold letters and leading zeros.
     */
    public void setNumber( String p );

    public boolean getNull_Number();

    public void setNull_Number();

	/**
	 * Attribute Description
	 */
    public static final String DEFAULT_Description = null;

    /**
     * Getter/Setter Description
     */
    public String getDescription();

    public void setDescription( String p );

    public boolean getNull_Description();

    public void setNull_Description();

	/**
	 * Attribute CampaignCategory
	 */
    public static final String DEFAULT_CampaignCategory = null;

    /**
     * Getter/Setter CampaignCategory
     */
    public String getCampaignCategory();

    /**
     * CampaignCategory and CampaignStatus are plain strings, so the type allows any value and no
     * set of categories or states is declared.
     */
    public void setCampaignCategory( String p );

    public boolean getNull_CampaignCategory();

    public void setNull_CampaignCategory();

	/**
	 * Attribute CampaignStatus
	 */
    public static final String DEFAULT_CampaignStatus = null;

    /**
     * Getter/Setter CampaignStatus
     */
    public String getCampaignStatus();

    public void setCampaignStatus( String p );

    public boolean getNull_CampaignStatus();

    public void setNull_CampaignStatus();

	/**
	 * Attribute CampaignStart
	 */
    public static final Date DEFAULT_CampaignStart = null;

    /**
     * Getter/Setter CampaignStart
     */
    public Date getCampaignStart();

    /**
     * CampaignStart and CampaignEnd are separate Date attributes with no enforced order, so this
     * interface still accepts a campaign whose end comes before its start.
     */
    public void setCampaignStart( Date p );

    public boolean getNull_CampaignStart();

    public void setNull_CampaignStart();

	/**
	 * Attribute CampaignEnd
	 */
    public static final Date DEFAULT_CampaignEnd = null;

    /**
     * Getter/Setter CampaignEnd
     */
    public Date getCampaignEnd();

    public void setCampaignEnd( Date p );

    public boolean getNull_CampaignEnd();

    public void setNull_CampaignEnd();

	/**
	 * Attribute Note
	 */
    public static final String DEFAULT_Note = null;

    /**
     * Getter/Setter Note
     */
    public String getNote();

    public void setNote( String p );

    public boolean getNull_Note();

    public void setNull_Note();

}
