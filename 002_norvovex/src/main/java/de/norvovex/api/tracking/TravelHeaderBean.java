/*
 * Typed view over a dynamic property store for a travel header: an employee, a begin and end time,
 * a checked status and a list of travel references held as strings. Getters read a named property
 * through the inherited get and cast it, and setters write it back through set. The static rename
 * entry maps the backend key onto "id", which the id accessors read and write.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelHeaderBean extends EntityBean<TravelHeader> implements TravelHeader {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance and filled by the static block below when the class loads, before
     * the first constructor call.
     */
    private static Map<String, String> renames = new HashMap<String, String>();
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

    // the backend's "travelHeader" key field is exposed as "id"
    static {
        renames.put( "travelHeader", "id" );
    }

    public TravelHeaderBean() {
        super( TravelHeader.class );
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
        return (String) get( "id" );
    }

    @Override
    public void setId( String value ) {
        set( "id", value );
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
    public List<String> getTravels() {
        // The cast checks only the List itself, so a non-String element fails when a caller reads
        // it as a String.
        return (List<String>) get( "travels" );
    }

    @Override
    public void setTravels( List<String> value ) {
        set( "travels", value );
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
