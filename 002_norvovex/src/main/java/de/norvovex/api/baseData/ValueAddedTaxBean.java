/*
 * Dynamic bean exposing the ValueAddedTax interface over named properties kept by EntityBean;
 * getters read by name and cast, and setters store under the same name. Unlike the other base-data
 * beans here, its renames map stays empty, so no name is mapped to "id", and no converters are
 * registered either.
 */
package de.norvovex.api.baseData;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class ValueAddedTaxBean
    extends EntityBean<ValueAddedTax>
    implements
    ValueAddedTax {

    private static final long serialVersionUID = 1L;

    /**
     * Never filled, so no property is renamed.
     */
    private static Map<String, String> renames = new HashMap<String, String>();

    public ValueAddedTaxBean() {
        super( ValueAddedTax.class );
    }

    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }

    /**
     * Empty, so values keep their stored types.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        // The id is stored directly under "id".
        return (String) get( "id" );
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
    public String getCountry() {
        return (String) get( "country" );
    }

    @Override
    public void setCountry(
        String value ) {
        set( "country", value );
    }

    @Override
    public PureDate getDate() {
        // The date is held as a PureDate, and a value of another date type would fail this cast.
        return (PureDate) get( "date" );
    }

    @Override
    public void setDate(
        PureDate value ) {
        set( "date", value );
    }

    @Override
    public Double getTaxAmount() {
        // Cast to Double, so another numeric type throws ClassCastException.
        return (Double) get( "taxAmount" );
    }

    @Override
    public void setTaxAmount(
        Double value ) {
        set( "taxAmount", value );
    }

    @Override
    public String getBillexTaxCode() {
        return (String) get( "billexTaxCode" );
    }

    @Override
    public void setBillexTaxCode(
        String value ) {
        set( "billexTaxCode", value );
    }

}
