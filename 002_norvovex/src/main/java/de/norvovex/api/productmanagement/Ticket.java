/*
 * Defines the ticket entity as getter and setter pairs, one pair per field, over strings, a
 * developer list, two Double effort values and a map of extra fields. TicketBean implements it on
 * top of EntityBean, and TicketResource casts incoming entities to it before creating or updating.
 */
package de.norvovex.api.productmanagement;

import java.util.List;
import java.util.Map;

public interface Ticket {

    /**
     * Declared without public, yet interface methods are implicitly public, so it behaves like the
     * others.
     */
    String getId();
    public void setId( String value );

    public String getStatus();
    public void setStatus( String value );

    public String getNameLong();
    public void setNameLong( String value );

    public String getOriginal();
    public void setOriginal( String value );

    public String getCustomer();
    public void setCustomer( String value );

    public String getContact();
    public void setContact( String value );

    public String getCustomerTicketNr();
    public void setCustomerTicketNr( String value );

    public List<String> getDevelopers();
    public void setDevelopers( List<String> value );

    public Double getEstimatedEffort();
    public void setEstimatedEffort( Double value );

    /**
     * The method name uses HQEffort, while TicketBean stores the value under the key "hQEffort".
     */
    public Double getHQEffort();
    public void setHQEffort( Double value );

    public String getChargeable();
    public void setChargeable( String value );

    public String getStandardNew();
    public void setStandardNew( String value );

    public String getType();
    public void setType( String value );

    public String getBugCategory();
    public void setBugCategory( String value );

    public String getModuleHead();
    public void setModuleHead( String value );

    public String getFixedVersion();
    public void setFixedVersion( String value );

    public String getIsPublic2();
    public void setIsPublic2( String value );

    public String getCustomerDescription();
    public void setCustomerDescription( String value );

    /**
     * TicketBean does not declare this pair, so, being a concrete class, it must inherit the
     * implementation through EntityBean.
     */
    public Map<String, Object> getBsmExtraFields();
    public void setBsmExtraFields( Map<String, Object> value );
}
