/*
 * Map-backed Ticket implementation: each getter casts the value get returns for a fixed key, and
 * each setter stores its argument under that key with set, both inherited from EntityBean. The
 * static renames and retypes maps are shared by all instances and reached through getRenames and
 * getRetypes; renames holds one entry pairing "hQEffort" with "HQEffort", and retypes stays empty.
 * getBsmExtraFields and setBsmExtraFields from Ticket are not declared here and come from the base
 * class.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketBean extends EntityBean<Ticket> implements Ticket {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so the single rename entry is put once when the class is initialized and is seen by
     * every instance.
     */
    private static Map<String, String> renames = new HashMap<>();
    /**
     * No TwoWayConverter is registered for any ticket field.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {
        // "hQEffort" is the key getHQEffort and setHQEffort use below, while "HQEffort" matches
        // the capitalization in the Ticket method names.
        renames.put ( "hQEffort", "HQEffort" );
    }

    public TicketBean() {
        // Ticket.class is the interface this bean implements, passed to EntityBean.
        super ( Ticket.class );
    }

    protected Map<String, String> getRenames() {
        return renames;
    }

    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        return (String) get("id");
    }

    @Override
    public void setId( String value ) {
        set( "id", value );
    }

    @Override
    public String getStatus() {
        return (String) get("status");
    }

    @Override
    public void setStatus( String value ) {
        set( "status", value );
    }

    @Override
    public String getNameLong() {
        return (String) get("nameLong");
    }

    @Override
    public void setNameLong( String value ) {
        set( "nameLong", value );
    }

    @Override
    public String getOriginal() {
        return (String) get("original");
    }

    @Override
    public void setOriginal( String value ) {
        set( "original", value );
    }

    @Override
    public String getCustomer() {
        return (String) get("customer");
    }

    @Override
    public void setCustomer( String value ) {
        set( "customer", value );
    }

    @Override
    public String getContact() {
        return (String) get("contact");
    }

    @Override
    public void setContact( String value ) {
        set( "contact", value );
    }

    @Override
    public String getCustomerTicketNr() {
        return (String) get("customerTicketNr");
    }

    @Override
    public void setCustomerTicketNr( String value ) {
        set( "customerTicketNr", value );
    }

    @Override
    public List<String> getDevelopers() {
        // The cast to List<String> is unchecked: through erasure only the List type is checked at
        // runtime, so a list holding non-String elements fails later, when an element is used as a
        // String.
        return (List<String>) get("developers");
    }

    @Override
    public void setDevelopers( List<String> value ) {
        set( "developers", value );
    }

    @Override
    public Double getEstimatedEffort() {
        // Both effort fields are Double; a stored Integer or String would make this cast throw
        // ClassCastException.
        return (Double) get("estimatedEffort");
    }

    @Override
    public void setEstimatedEffort( Double value ) {
        set( "estimatedEffort", value );
    }

    @Override
    public Double getHQEffort() {
        // Reads "hQEffort" with a lower-case h, the key the static block pairs with "HQEffort";
        // the setter below writes the same key.
        return (Double) get("hQEffort");
    }

    @Override
    public void setHQEffort( Double value ) {
        set( "hQEffort", value );
    }

    @Override
    public String getChargeable() {
        return (String) get("chargeable");
    }

    @Override
    public void setChargeable( String value ) {
        set( "chargeable", value );
    }

    @Override
    public String getStandardNew() {
        return (String) get("standardNew");
    }

    @Override
    public void setStandardNew( String value ) {
        set( "standardNew", value );
    }

    @Override
    public String getType() {
        return (String) get("type");
    }

    @Override
    public void setType( String value ) {
        set( "type", value );
    }

    @Override
    public String getBugCategory() {
        return (String) get("bugCategory");
    }

    @Override
    public void setBugCategory( String value ) {
        set( "bugCategory", value );
    }

    @Override
    public String getModuleHead() {
        return (String) get("moduleHead");
    }

    @Override
    public void setModuleHead( String value ) {
        set( "moduleHead", value );
    }

    @Override
    public String getFixedVersion() {
        return (String) get("fixedVersion");
    }

    @Override
    public void setFixedVersion( String value ) {
        set( "fixedVersion", value );
    }

    @Override
    public String getIsPublic2() {
        return (String) get("isPublic2");
    }

    @Override
    public void setIsPublic2( String value ) {
        set( "isPublic2", value );
    }

    @Override
    public String getCustomerDescription() {
        return (String) get("customerDescription");
    }

    @Override
    public void setCustomerDescription( String value ) {
        set( "customerDescription", value );
    }

}
