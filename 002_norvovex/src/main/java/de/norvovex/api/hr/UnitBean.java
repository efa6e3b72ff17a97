/*
 * Backs the Unit interface with the EntityBean property store, reading and writing named
 * properties through get and set. A shared static rename maps the field unit to id, and no
 * converters are registered. Most getters cast the stored value straight to their declared type.
 * getParentUnit alone accepts either a single String or a list, so the parent comes back as one
 * String in both cases.
 */
package de.norvovex.api.hr;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitBean extends EntityBean<Unit> implements Unit {

    private static final long serialVersionUID = 1L;

    // Renames
    private static Map<String, String> renames = new HashMap<>();

    // Retypes
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {
        // Same pattern as the employee bean: the field unit becomes the bean property id.
        renames.put("unit", "id");
    }


    public UnitBean() {
        super( Unit.class );
    }

    protected Map<String, String> getRenames() {
        return renames;
    }

    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        return (String) get( "id" );
    }

    @Override
    public void setId(String id) {
        set("id", id);
    }

    /**
     * Unboxes the stored Boolean, so reading activeUnit before it has been stored throws
     * NullPointerException.
     */
    @Override
    public boolean getActiveUnit() {
        return (Boolean) get( "activeUnit" );
    }

    @Override
    public void setActiveUnit(boolean activeUnit) {
        set("activeUnit", activeUnit);
    }

    @Override
    public String getDescription() {
        return (String) get( "description" );
    }

    @Override
    public void setDescription(String description) {
        set("description", description);
    }

    @Override
    public List<String> getUnitManagers() {
        return (List<String>) get( "unitManagers" );
    }

    @Override
    public void setUnitManagers(List<String> unitManagers) {
        set("unitManagers", unitManagers);
    }
    
    @Override
    public List<String> getUnitMembers() {
        return (List<String>) get( "unitMembers" );
    }

    @Override
    public void setUnitMembers(List<String> unitMembers) {
        set("unitMembers", unitMembers);
    }
    
 
    @Override
    public String getParentUnit() {
        // Reads "parentUnit" as a String; a List stored under it yields its first element, or
        // null when empty.
        Object parentUnit = get( "parentUnit" );
        if (parentUnit instanceof List) {
            List<?> parentUnits = (List<?>) parentUnit;
            // Only the first element counts, so a stored list of A and B gives A; if the first
            // element is not a String, this throws ClassCastException.
            return parentUnits.isEmpty() ? null : (String) parentUnits.get(0);
        }
        // A non-null value that is neither a list nor a String throws ClassCastException here, and
        // null comes back as null.
        return (String) parentUnit;
    }

    /**
     * Takes the parent unit as the String getter above gives it.
     */
    @Override
    public void setParentUnit(String parentUnit) {
        set("parentUnit", parentUnit);
    }

    @Override
    public List<String> getSubunits() {
        return (List<String>) get( "subunits" );
    }

    @Override
    public void setSubunits(List<String> subunits) {
        set("subunits", subunits);
    }
    

}
