/*
 * Typed view over a dynamic property store for one travel detail. It refers to a travel
 * application and a travel resource by string and holds two sets of start and end locations and
 * begin and end times, plus outward, return and note fields. Getters read a named property through
 * the inherited get and cast it, and setters write the same name through set. Unlike TravelBean
 * and TravelHeaderBean, it maps no backend key name onto "id".
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TravelDetailBean extends EntityBean<TravelDetail> implements TravelDetail {

    private static final long serialVersionUID = 1L;
    /**
     * Static and shared by all instances, and it stays empty because nothing in this class adds to
     * it.
     */
    private static Map<String, String> renames = new HashMap<String, String>();
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();


    public TravelDetailBean() {
        super( TravelDetail.class );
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
    public String getTravelApplication() {
        // Holds the referenced travel application as a String value rather than as a
        // TravelApplication object.
        return (String) get( "travelApplication" );
    }

    @Override
    public void setTravelApplication( String value ) {
        set( "travelApplication", value );
    }

    @Override
    public String getTravelResource() {
        return (String) get( "travelResource" );
    }

    @Override
    public void setTravelResource( String value ) {
        set( "travelResource", value );
    }

    @Override
    public String getLocationStart() {
        return (String) get( "locationStart" );
    }

    @Override
    public void setLocationStart( String value ) {
        set( "locationStart", value );
    }

    @Override
    public String getLocationEnd() {
        return (String) get( "locationEnd" );
    }

    @Override
    public void setLocationEnd( String value ) {
        set( "locationEnd", value );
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
    public String getLocation2Start() {
        // The "2" properties mirror the first set of locations and times under separate names, and
        // nothing here checks that begin precedes end or that both sets are filled.
        return (String) get( "location2Start" );
    }

    @Override
    public void setLocation2Start( String value ) {
        set( "location2Start", value );
    }

    @Override
    public String getLocation2End() {
        return (String) get( "location2End" );
    }

    @Override
    public void setLocation2End( String value ) {
        set( "location2End", value );
    }

    @Override
    public Date getTime2Begin() {
        return (Date) get( "time2Begin" );
    }

    @Override
    public void setTime2Begin( Date value ) {
        set( "time2Begin", value );
    }

    @Override
    public Date getTime2End() {
        return (Date) get( "time2End" );
    }

    @Override
    public void setTime2End( Date value ) {
        set( "time2End", value );
    }

    @Override
    public String getOutward() {
        return (String) get( "outward" );
    }

    @Override
    public void setOutward( String value ) {
        set( "outward", value );
    }

    /**
     * The method is named getReturn because return is a reserved word in Java, but the stored
     * property name is still "return".
     */
    @Override
    public String getReturn() {
        return (String) get( "return" );
    }

    @Override
    public void setReturn( String value ) {
        set( "return", value );
    }

    @Override
    public String getNote() {
        return (String) get( "note" );
    }

    @Override
    public void setNote( String value ) {
        set( "note", value );
    }
}
