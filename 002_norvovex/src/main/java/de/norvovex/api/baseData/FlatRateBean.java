/*
 * Dynamic bean exposing the FlatRate interface over named properties kept by EntityBean. Each
 * getter reads its property by name and casts it, and each setter stores under that same name, so
 * every getter and setter pair agrees on its key. "flatRate" is renamed to "id". The empty retypes
 * map means no converter changes a value, so numeric properties must be stored as Double for the
 * getters to work.
 */
package de.norvovex.api.baseData;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class FlatRateBean
    extends EntityBean<FlatRate>
    implements
    FlatRate {

    private static final long serialVersionUID = 1L;

    /**
     * Shared across instances; the static block adds its only entry.
     */
    private static Map<String, String> renames = new HashMap<String, String>();

    static {
        renames.put( "flatRate", "id" );
    }

    public FlatRateBean() {
        super( FlatRate.class );
    }

    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }

    /**
     * No converters are registered for any property.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();

    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        // Read under "id", the name that "flatRate" is renamed to.
        return (String) get( "id" );
    }

    @Override
    public void setId(
        String value ) {
        set( "id", value );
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
    public Double getDailyAllowance24Internal() {
        // Every numeric getter here casts to Double, so an Integer or any other Number stored
        // under its key throws ClassCastException.
        return (Double) get( "dailyAllowance24Internal" );
    }

    @Override
    public void setDailyAllowance24Internal(
        Double value ) {
        set( "dailyAllowance24Internal", value );
    }

    @Override
    public Double getDailyAllowance14Internal() {
        return (Double) get( "dailyAllowance14Internal" );
    }

    @Override
    public void setDailyAllowance14Internal(
        Double value ) {
        set( "dailyAllowance14Internal", value );
    }

    @Override
    public Double getDailyAllowance08Internal() {
        return (Double) get( "dailyAllowance08Internal" );
    }

    @Override
    public void setDailyAllowance08Internal(
        Double value ) {
        set( "dailyAllowance08Internal", value );
    }

    @Override
    public Double getOvernightStayInternal() {
        // The overnight stay has an internal and a plain variant, each under its own key.
        return (Double) get( "overnightStayInternal" );
    }

    @Override
    public void setOvernightStayInternal(
        Double value ) {
        set( "overnightStayInternal", value );
    }

    @Override
    public Double getOvernightStay() {
        return (Double) get( "overnightStay" );
    }

    @Override
    public void setOvernightStay(
        Double value ) {
        set( "overnightStay", value );
    }

    @Override
    public Double getPercentageBreakfast() {
        // The percentage group has one property each for breakfast, breakfastHotel, lunch and
        // dinner.
        return (Double) get( "percentageBreakfast" );
    }

    @Override
    public void setPercentageBreakfast(
        Double value ) {
        set( "percentageBreakfast", value );
    }

    @Override
    public Double getPercentageBreakfastHotel() {
        return (Double) get( "percentageBreakfastHotel" );
    }

    @Override
    public void setPercentageBreakfastHotel(
        Double value ) {
        set( "percentageBreakfastHotel", value );
    }

    @Override
    public Double getPercentageLunch() {
        return (Double) get( "percentageLunch" );
    }

    @Override
    public void setPercentageLunch(
        Double value ) {
        set( "percentageLunch", value );
    }

    @Override
    public Double getPercentageDinner() {
        return (Double) get( "percentageDinner" );
    }

    @Override
    public void setPercentageDinner(
        Double value ) {
        set( "percentageDinner", value );
    }

    @Override
    public Double getAmountBreakfast() {
        // The amount properties mirror the percentage ones key for key, with the prefix "amount"
        // in place of "percentage".
        return (Double) get( "amountBreakfast" );
    }

    @Override
    public void setAmountBreakfast(
        Double value ) {
        set( "amountBreakfast", value );
    }

    @Override
    public Double getAmountBreakfastHotel() {
        return (Double) get( "amountBreakfastHotel" );
    }

    @Override
    public void setAmountBreakfastHotel(
        Double value ) {
        set( "amountBreakfastHotel", value );
    }

    @Override
    public Double getAmountLunch() {
        return (Double) get( "amountLunch" );
    }

    @Override
    public void setAmountLunch(
        Double value ) {
        set( "amountLunch", value );
    }

    @Override
    public Double getAmountDinner() {
        return (Double) get( "amountDinner" );
    }

    @Override
    public void setAmountDinner(
        Double value ) {
        set( "amountDinner", value );
    }

}
