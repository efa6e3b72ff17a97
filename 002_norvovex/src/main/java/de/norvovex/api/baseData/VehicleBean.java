/*
 * Represents a vehicle record as a dynamic bean: VehicleBean hands Vehicle.class to EntityBean and
 * implements each Vehicle accessor by reading or writing a named property through get and set.
 * Static rename and retype tables are shared by every instance and reach the base class through
 * getRenames and getRetypes. Each getter casts the stored value, so a property holding a value of
 * another type makes the read throw ClassCastException.
 */
package de.norvovex.api.baseData;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class VehicleBean
    extends
    EntityBean<Vehicle>
    implements
    Vehicle
{

    private static final long serialVersionUID = 1L;

    /**
     * Pairs each key with a property name the accessors below use, e.g. "brant" with "make", the
     * key getMake reads; this one static map is shared by all instances.
     */
    private static Map<String, String> renames = new HashMap<>();

    /**
     * No entries are added here, so getRetypes hands the base class an empty map.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {
        renames.put( "carCharacteristic", "id" );
        renames.put( "brant", "make" );
        renames.put( "erstzulassung", "registrationDate" );
    }

    public VehicleBean() {
        // Vehicle.class tells EntityBean which interface this bean stands for.
        super( Vehicle.class );
    }


    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }


    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }


    public String getId() {
        return (String) get( "id" );
    }


    public void setId( String s ) {
        set( "id", s );
    }


    public String getEmployee() {
        return (String) get( "employee" );
    }


    public void setEmployee( String s ) {
        set( "employee", s );
    }


    public String getMake() {
        return (String) get( "make" );
    }


    public void setMake( String s ) {
        set( "make", s );
    }


    public Double getPrice() {
        return (Double) get( "price" );
    }


    public void setPrice( Double d ) {
        set( "price", d );
    }


    public Double getPriceExternal() {
        return (Double) get( "priceExternal" );
    }


    public void setPriceExternal( Double d ) {
        set( "priceExternal", d );
    }


    public Double getDistanceFlatRatePassenger() {
        return (Double) get( "distanceFlatRatePassenger" );
    }


    public void setDistanceFlatRatePassenger( Double d ) {
        set( "distanceFlatRatePassenger", d );
    }


    public PureDate getRegistrationDate() {
        return (PureDate) get( "registrationDate" );
    }


    public void setRegistrationDate( PureDate d ) {
        set( "registrationDate", d );
    }


    /**
     * The key lowercases only the first letter of the accessor suffix, giving "aSUDate"; the
     * setter below uses the same key.
     */
    public PureDate getASUDate() {
        return (PureDate) get( "aSUDate" );
    }


    public void setASUDate( PureDate d ) {
        set( "aSUDate", d );
    }


    /**
     * Same key pattern as above: only the first letter is lowercased, giving "tUEVDate".
     */
    public PureDate getTUEVDate() {
        return (PureDate) get( "tUEVDate" );
    }


    public void setTUEVDate( PureDate d ) {
        set( "tUEVDate", d );
    }


    public String getRegistrationDocument() {
        return (String) get( "registrationDocument" );
    }


    public void setRegistrationDocument( String s ) {
        set( "registrationDocument", s );
    }


    /**
     * Returns the wrapper type, so a null value passes the cast unchanged instead of failing on
     * unboxing.
     */
    public Boolean getCompanyCar() {
        return (Boolean) get( "companyCar" );
    }


    public void setCompanyCar( Boolean b ) {
        set( "companyCar", b );
    }


    public String getNote() {
        return (String) get( "note" );
    }


    public void setNote( String s ) {
        set( "note", s );
    }

}
