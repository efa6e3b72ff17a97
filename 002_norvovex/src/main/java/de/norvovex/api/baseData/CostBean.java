/*
 * Dynamic bean exposing the Cost interface over named properties kept by EntityBean. Each getter
 * reads a property by name and casts it, and each setter stores the value under the same name. The
 * static renames map ties the name "cost" to "id". The retypes map registers no converters, so
 * values must be held with the Java types the getters cast to.
 */
package de.norvovex.api.baseData;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostBean
    extends EntityBean<Cost>
    implements
    Cost {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every CostBean instance and filled once in the static block.
     */
    private static Map<String, String> renames = new HashMap<String, String>();

    static {
        renames.put( "cost", "id" );
    }

    public CostBean() {
        super( Cost.class );
    }

    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }

    /**
     * Left empty, so no property gets a converter.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        // The cast throws ClassCastException if the stored value is not a String.
        return (String) get( "id" );
    }

    @Override
    public void setId(
        String value ) {
        set( "id", value );
    }

    @Override
    public String getDescription() {
        return (String) get( "description" );
    }

    @Override
    public void setDescription(
        String value ) {
        set( "description", value );
    }

    @Override
    public String getParentCost() {
        return (String) get( "parentCost" );
    }

    /**
     * Writes the key "parentCost", the same one getParentCost reads.
     */
    @Override
    public void setParentcost(
        String value ) {
        set( "parentCost", value );
    }

    @Override
    public List<String> getSubcosts() {
        // Unchecked cast: the element type of the list is not verified here.
        return (List<String>) get( "subcosts" );
    }

    @Override
    public void setSubcosts(
        List<String> value ) {
        set( "subcosts", value );
    }

    @Override
    public String getValueAddedTax() {
        return (String) get( "valueAddedTax" );
    }

    @Override
    public void setValueAddedTax(
        String value ) {
        set( "valueAddedTax", value );
    }

    @Override
    public Boolean getBelongsToReceipt() {
        return (Boolean) get( "belongsToReceipt" );
    }

    @Override
    public void setBelongsToReceipt(
        Boolean value ) {
        set( "belongsToReceipt", value );
    }

    @Override
    public Boolean getBelongsToDrive() {
        return (Boolean) get( "belongsToDrive" );
    }

    @Override
    public void setBelongsToDrive(
        Boolean value ) {
        set( "belongsToDrive", value );
    }

    @Override
    public Boolean getBelongsToTravel() {
        return (Boolean) get( "belongsToTravel" );
    }

    @Override
    public void setBelongsToTravel(
        Boolean value ) {
        set( "belongsToTravel", value );
    }

    @Override
    public Boolean getBelongsToFInvLine() {
        return (Boolean) get( "belongsToFInvLine" );
    }

    /**
     * Writes "belongsToFInvLine", the key getBelongsToFInvLine reads.
     */
    @Override
    public void setBelongsFInvLine(
        Boolean value ) {
        set( "belongsToFInvLine", value );
    }

    @Override
    public String getDatevCostAccount() {
        return (String) get( "datevCostAccount" );
    }

    @Override
    public void setDatevCostAccount(
        String value ) {
        set( "datevCostAccount", value );
    }

}
