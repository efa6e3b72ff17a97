/*
 * Copies a fixed set of configuration entries out of a Document into plain fields, so later code
 * can read them through getters without going back to the source. The Document constructor reads
 * each key with one of four small helpers, picked by kind: required string, optional string, link
 * or value. It passes the results by position to the all-fields constructor, which only assigns
 * them. There are no setters, so after construction the object is only read. Because the class is
 * Serializable, the snapshot can be written out and restored, as long as every non-null Value and
 * DocumentLink it holds can itself be serialized.
 */
package de.norvovex.projectile;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.Serializable;

public class ConfigDocument implements Serializable {

    /**
     * A fixed number keeps stored forms readable after recompiling. If fields are added while it
     * stays 1L, Java still reads older forms and leaves the new fields null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * filiale, country and language are read with s, which checks nothing before calling
     * stringValue. locale and all twelve bank strings are read with sopt and are null when their
     * key is absent.
     */
    private String filiale;
    /**
     * The six link fields go through l, which passes on a null from documentLinkValue, so any of
     * them may be null.
     */
    private DocumentLink currency;
    private DocumentLink foreignCurrency;
    private DocumentLink valueAddedTax;
    private String country;
    /**
     * The sixteen Value fields are stored exactly as getValue returns them for their key, since v
     * adds no check.
     */
    private Value hourlyPriceProduction;
    private Value paymentPeriod;
    private DocumentLink standardDriveCost;
    private DocumentLink standardTravelCost;
    private DocumentLink standardJobCost;
    private String language;
    private String locale;
    private Value breakfast;
    private Value breakfastHotel;
    private Value lunch;
    private Value dinner;
    private Value distanceFlatRateInternal;
    private Value distanceFlatRate;
    private Value distanceFlatRatePassenger;
    private Value travelHourlyPriceInternal;
    private Value travelHourlyPrice;
    private Value surchargeNight;
    private Value surchargeSaturday;
    private Value surchargeSunday;
    private Value surchargeHoliday;
    private Value surchargeSpecialTime;

    /**
     * Three sets of name, number and account, filled from the M_, M_…2 and U_ keys, plus a SEPA
     * set. All twelve are optional.
     */
    private String m_BankName, m_BankNumber, m_AccountNumber;
    private String m_BankName2, m_BankNumber2, m_AccountNumber2;
    private String u_BankName, u_BankNumber, u_AccountNumber;
    private String bankNameSEPA, iban, bic;


    /**
     * There is no presence check here, so what happens for a missing key is left to stringValue.
     */
    private static String s( Document d, String key ) {
        return d.stringValue( key );
    }

    /**
     * Checking has first turns a missing key into null instead of a stringValue call on an absent
     * entry.
     */
    private static String sopt( Document d, String key ) {
        if( d.has( key ) ) {
            return d.stringValue( key );
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when the key holds no link, so every link getter must be treated as possibly
     * null.
     */
    private static DocumentLink l( Document d, String key ) {
        DocumentLink l = d.documentLinkValue( key );
        if( l == null ) {
            return null;
        }
        l.setDocument( null ); // Keep only the link, not the linked document
        return l;
    }

    /**
     * Unlike l and sopt, this neither checks presence nor changes the result.
     */
    private static Value v( Document d, String key ) {
        return d.getValue( key );
    }

    /**
     * The argument order must match the parameter order of the constructor below. Many neighbours
     * share a type (sixteen Value slots, many String slots), so a swapped pair still compiles and
     * quietly stores data under the wrong getter. Keys follow the document's spelling, not the
     * field names, for example M_BankName fills m_BankName and IBAN fills iban.
     */
    public ConfigDocument( Document d ) {
        this(
                s( d, "Filiale" ),
                l( d, "Currency" ),
                l( d, "ForeignCurrency" ),
                l( d, "ValueAddedTax" ),
                s( d, "Country" ),
                v( d, "HourlyPriceProduction" ),
                v( d, "PaymentPeriod" ),
                l( d, "StandardDriveCost" ),
                l( d, "StandardTravelCost" ),
                l( d, "StandardJobCost" ),
                s( d, "Language" ),
                sopt( d, "Locale" ),
                v( d, "Breakfast" ),
                v( d, "BreakfastHotel" ),
                v( d, "Lunch" ),
                v( d, "Dinner" ),
                v( d, "DistanceFlatRateInternal" ),
                v( d, "DistanceFlatRate" ),
                v( d, "DistanceFlatRatePassenger" ),
                v( d, "TravelHourlyPriceInternal" ),
                v( d, "TravelHourlyPrice" ),
                v( d, "SurchargeNight" ),
                v( d, "SurchargeSaturday" ),
                v( d, "SurchargeSunday" ),
                v( d, "SurchargeHoliday" ),
                v( d, "SurchargeSpecialTime" ),
                sopt( d, "M_BankName" ),
                sopt( d, "M_BankNumber" ),
                sopt( d, "M_AccountNumber" ),
                sopt( d, "M_BankName2" ),
                sopt( d, "M_BankNumber2" ),
                sopt( d, "M_AccountNumber2" ),
                sopt( d, "U_BankName" ),
                sopt( d, "U_BankNumber" ),
                sopt( d, "U_AccountNumber" ),
                sopt( d, "BankNameSEPA" ),
                sopt( d, "IBAN" ),
                sopt( d, "BIC" )
        );
    }

    /**
     * Assigns all 38 arguments unchanged, with no validation or defaults, so nulls pass straight
     * through. To add a setting, extend the fields, this parameter list, the positional call above
     * and a getter together.
     */
    public ConfigDocument(
            String filiale,
            DocumentLink currency,
            DocumentLink foreignCurrency,
            DocumentLink valueAddedTax,
            String country,
            Value hourlyPriceProduction,
            Value paymentPeriod,
            DocumentLink standardDriveCost,
            DocumentLink standardTravelCost,
            DocumentLink standardJobCost,
            String language,
            String locale,
            Value breakfast,
            Value breakfastHotel,
            Value lunch,
            Value dinner,
            Value distanceFlatRateInternal,
            Value distanceFlatRate,
            Value distanceFlatRatePassenger,
            Value travelHourlyPriceInternal,
            Value travelHourlyPrice,
            Value surchargeNight,
            Value surchargeSaturday,
            Value surchargeSunday,
            Value surchargeHoliday,
            Value surchargeSpecialTime,
            String m_BankName,
            String m_BankNumber,
            String m_AccountNumber,
            String m_BankName2,
            String m_BankNumber2,
            String m_AccountNumber2,
            String u_BankName,
            String u_BankNumber,
            String u_AccountNumber,
            String bankNameSEPA,
            String iban,
            String bic ) {

        this.filiale = filiale;
        this.currency = currency;
        this.foreignCurrency = foreignCurrency;
        this.valueAddedTax = valueAddedTax;
        this.country = country;
        this.hourlyPriceProduction = hourlyPriceProduction;
        this.paymentPeriod = paymentPeriod;
        this.standardDriveCost = standardDriveCost;
        this.standardTravelCost = standardTravelCost;
        this.standardJobCost = standardJobCost;
        this.language = language;
        this.locale = locale;
        this.breakfast = breakfast;
        this.breakfastHotel = breakfastHotel;
        this.lunch = lunch;
        this.dinner = dinner;
        this.distanceFlatRateInternal = distanceFlatRateInternal;
        this.distanceFlatRate = distanceFlatRate;
        this.distanceFlatRatePassenger = distanceFlatRatePassenger;
        this.travelHourlyPriceInternal = travelHourlyPriceInternal;
        this.travelHourlyPrice = travelHourlyPrice;
        this.surchargeNight = surchargeNight;
        this.surchargeSaturday = surchargeSaturday;
        this.surchargeSunday = surchargeSunday;
        this.surchargeHoliday = surchargeHoliday;
        this.surchargeSpecialTime = surchargeSpecialTime;
        this.m_BankName = m_BankName;
        this.m_BankNumber = m_BankNumber;
        this.m_AccountNumber = m_AccountNumber;
        this.m_BankName2 = m_BankName2;
        this.m_BankNumber2 = m_BankNumber2;
        this.m_AccountNumber2 = m_AccountNumber2;
        this.u_BankName = u_BankName;
        this.u_BankNumber = u_BankNumber;
        this.u_AccountNumber = u_AccountNumber;
        this.bankNameSEPA = bankNameSEPA;
        this.iban = iban;
        this.bic = bic;
    }


    public String getFiliale() {
        return filiale;
    }


    /**
     * Holds the link as prepared by l, so it may be null.
     */
    public DocumentLink getCurrency() {
        return currency;
    }


    public DocumentLink getForeignCurrency() {
        return foreignCurrency;
    }


    public DocumentLink getValueAddedTax() {
        return valueAddedTax;
    }


    public String getCountry() {
        return country;
    }


    public Value getHourlyPriceProduction() {
        return hourlyPriceProduction;
    }


    public Value getPaymentPeriod() {
        return paymentPeriod;
    }


    public DocumentLink getStandardDriveCost() {
        return standardDriveCost;
    }


    public DocumentLink getStandardTravelCost() {
        return standardTravelCost;
    }


    public DocumentLink getStandardJobCost() {
        return standardJobCost;
    }


    public String getLanguage() {
        return language;
    }


    /**
     * Null when the source document had no Locale key, while getLanguage always went through s.
     */
    public String getLocale() {
        return locale;
    }


    public Value getBreakfast() {
        return breakfast;
    }


    public Value getBreakfastHotel() {
        return breakfastHotel;
    }


    public Value getLunch() {
        return lunch;
    }


    public Value getDinner() {
        return dinner;
    }


    public Value getDistanceFlatRateInternal() {
        return distanceFlatRateInternal;
    }


    public Value getDistanceFlatRate() {
        return distanceFlatRate;
    }


    public Value getTravelHourlyPriceInternal() {
        return travelHourlyPriceInternal;
    }


    public Value getTravelHourlyPrice() {
        return travelHourlyPrice;
    }


    public Value getDistanceFlatRatePassenger() {
        return distanceFlatRatePassenger;
    }


    public Value getSurchargeNight() {
        return surchargeNight;
    }


    public Value getSurchargeSaturday() {
        return surchargeSaturday;
    }


    public Value getSurchargeSunday() {
        return surchargeSunday;
    }


    public Value getSurchargeHoliday() {
        return surchargeHoliday;
    }


    public Value getSurchargeSpecialTime() {
        return surchargeSpecialTime;
    }


    /**
     * This and the other eleven bank getters return null when their key was missing from the
     * source Document.
     */
    public String getM_BankName() {
        return m_BankName;
    }


    public String getM_BankNumber() {
        return m_BankNumber;
    }


    public String getM_AccountNumber() {
        return m_AccountNumber;
    }


    public String getM_BankName2() {
        return m_BankName2;
    }


    public String getM_BankNumber2() {
        return m_BankNumber2;
    }


    public String getM_AccountNumber2() {
        return m_AccountNumber2;
    }


    public String getU_BankName() {
        return u_BankName;
    }


    public String getU_BankNumber() {
        return u_BankNumber;
    }


    public String getU_AccountNumber() {
        return u_AccountNumber;
    }


    public String getBankNameSEPA() {
        return bankNameSEPA;
    }


    public String getIBAN() {
        return iban;
    }


    public String getBIC() {
        return bic;
    }
}
