/*
 * Dynamic bean exposing the Currency interface over named properties kept by EntityBean; getters
 * read by name and cast, and setters store under the same name. The name "currency" is renamed to
 * "id", and no converters are registered, so stored values must already have the types the getters
 * cast to.
 */
package de.norvovex.api.baseData;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class CurrencyBean
    extends EntityBean<Currency>
    implements
    Currency {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and filled once in the static block.
     */
    private static Map<String, String> renames = new HashMap<String, String>();

    static {
        renames.put( "currency", "id" );
    }

    public CurrencyBean() {
        super( Currency.class );
    }

    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }

    /**
     * Left empty, so no property is converted.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        // Read under "id", the target of the rename above.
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
    public String getCountry() {
        return (String) get( "country" );
    }

    @Override
    public void setCountry(
        String value ) {
        set( "country", value );
    }

    @Override
    public Boolean getEuro() {
        return (Boolean) get( "euro" );
    }

    @Override
    public void setEuro(
        Boolean value ) {
        set( "euro", value );
    }

    @Override
    public Integer getCurrencyPrecision() {
        // Cast to Integer, so a stored value of another numeric type throws ClassCastException.
        return (Integer) get( "currencyPrecision" );
    }

    @Override
    public void setCurrencyPrecision(
        Integer value ) {
        set( "currencyPrecision", value );
    }

    @Override
    public String getPrintConstant() {
        return (String) get( "printConstant" );
    }

    @Override
    public void setPrintConstant(
        String value ) {
        set( "printConstant", value );
    }

}
