/*
 * Typed view over a dynamic property store for a travel application. Each getter reads a named
 * property through the inherited get and casts it, and each setter writes under the same name
 * through set. The rename and retype maps it hands to EntityBean stay empty, so this class maps no
 * property name or type differently.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelApplicationBean extends EntityBean<TravelApplication> implements TravelApplication {


    private static final long serialVersionUID = 1L;
    /**
     * Static, so one map is shared by every instance, and nothing in this class adds to it, unlike
     * the beans that map a backend key name onto "id".
     */
    private static Map<String, String> renames = new HashMap<String, String>();
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

    
    public TravelApplicationBean() {
        super( TravelApplication.class );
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
    public void setId( String id ) {
        set( "id", id );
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
    public PureDate getTravelBeginDate() {
        // If a value of another type is stored under "travelBeginDate", this cast throws
        // ClassCastException, while a null value passes through.
        return (PureDate) get( "travelBeginDate" );
    }

    @Override
    public void setTravelBeginDate( PureDate value ) {
        set( "travelBeginDate", value );
    }

    @Override
    public String getReason() {
        return (String) get( "reason" );
    }

    @Override
    public void setReason( String value ) {
        set( "reason", value );
    }

    @Override
    public List<String> getTravelDetails() {
        // The cast checks only that the stored value is a List and does not check element types at
        // runtime, so a non-String element fails only when a caller reads it as a String.
        return (List<String>) get( "travelDetails" );
    }

    @Override
    public void setTravelDetails( List<String> value ) {
        set( "travelDetails", value );
    }

    @Override
    public String getTravelApplicationChecked() {
        return (String) get( "travelApplicationChecked" );
    }

    @Override
    public void setTravelApplicationChecked( String value ) {
        set( "travelApplicationChecked", value );
    }
    
}
