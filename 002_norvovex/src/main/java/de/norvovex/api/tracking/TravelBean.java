/*
 * Typed view over a dynamic property store for a single trip: begin and end times, flat-rate and
 * overnight-stay fields, cost, destination and a checked status. Each getter reads a named
 * property through the inherited get and casts it to the declared type, and each setter writes
 * under the same name through set. The static renames map, filled once at class load, is what
 * getRenames hands to EntityBean, so the id accessors work on "id" rather than the backend's key
 * name. Retypes stay empty, so this class registers no converter for any property.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TravelBean extends EntityBean<Travel> implements Travel {
    
    private static final long serialVersionUID = 1L;
    /**
     * Static and shared by every TravelBean, and the static block below fills it, so its one entry
     * is present before the first constructor runs.
     */
    private static Map<String, String> renames = new HashMap<String, String>();
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();
    
    // the backend's "travel" key field is exposed as "id"
    static {
        renames.put( "travel", "id" );
    }

    public TravelBean() {
        super( Travel.class );
    }

    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }
    
    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }
    
    @Override
    public String getId() {
        // Reads "id" rather than the backend's key name and relies on the rename entry in the
        // static block.
        return (String) get( "id" );
    }

    @Override
    public void setId( String value ) {
        set( "id", value );
    }

    @Override
    public String getProject() {
        return (String) get( "project" );
    }

    @Override
    public void setProject( String value ) {
        set( "project", value );
    }

    @Override
    public String getEmployee() {
        return (String) get( "employee" );
    }

    @Override
    public void setEmployee( String value ) {
        set( "employee", value );
    }

    @Override
    public Date getTimeBegin() {
        return (Date) get( "timeBegin" );
    }

    @Override
    public void setTimeBegin( Date value ) {
        set( "timeBegin", value );
    }

    @Override
    public Date getTimeEnd() {
        return (Date) get( "timeEnd" );
    }

    @Override
    public void setTimeEnd( Date value ) {
        set( "timeEnd", value );
    }

    @Override
    public String getFlatRate() {
        return (String) get( "flatRate" );
    }

    @Override
    public void setFlatRate( String value ) {
        set( "flatRate", value );
    }

    @Override
    public String getTravelType() {
        return (String) get( "travelType" );
    }

    @Override
    public void setTravelType( String value ) {
        set( "travelType", value );
    }

    @Override
    public String getPurpose() {
        return (String) get( "purpose" );
    }

    @Override
    public void setPurpose( String value ) {
        set( "purpose", value );
    }

    @Override
    public String getDestination() {
        return (String) get( "destination" );
    }

    @Override
    public void setDestination( String value ) {
        set( "destination", value );
    }

    @Override
    public String getCost() {
        return (String) get( "cost" );
    }

    @Override
    public void setCost( String value ) {
        set( "cost", value );
    }

    @Override
    public Boolean getFlatRateOvernightStay() {
        // Returns a Boolean object, so the value can be null where a primitive boolean could not
        // hold it, and unboxing a null result into boolean throws NullPointerException.
        return (Boolean) get( "flatRateOvernightStay" );
    }

    @Override
    public void setFlatRateOvernightStay( Boolean value ) {
        set( "flatRateOvernightStay", value );
    }

    @Override
    public Integer getNumberOvernightStay() {
        // The same holds for this count: a null Integer throws NullPointerException if a caller
        // unboxes it to int.
        return (Integer) get( "numberOvernightStay" );
    }

    @Override
    public void setNumberOvernightStay( Integer value ) {
        set( "numberOvernightStay", value );
    }

    @Override
    public String getTravelChecked() {
        return (String) get( "travelChecked" );
    }

    @Override
    public void setTravelChecked( String value ) {
        set( "travelChecked", value );
    }

}
