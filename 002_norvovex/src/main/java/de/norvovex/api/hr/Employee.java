/*
 * Declares an employee record as plain getter and setter pairs with no logic of its own.
 * EmployeeBean in the same package implements it on a dynamic property store, and EmployeeResource
 * returns it from backend calls. Most values are Strings, unit is a list of Strings, two fields
 * are PureDate values and the extra fields are a free map.
 */
package de.norvovex.api.hr;

import com.cyteto.v20.util.time.PureDate;

import java.util.List;
import java.util.Map;

public interface Employee {

    String getId();

    void setId(String id);

    String getDisplayName();

    void setDisplayName(String displayName);
    
    String getPersonalNumber();
    
    void setPersonalNumber(String personalNumber);

    /**
     * Uses a primitive boolean, so an implementation must produce true or false even when no value
     * has been stored.
     */
    boolean getActive();

    void setActive(boolean active);

    String getStatus();

    void setStatus(String status);

    String getFiliale();

    void setFiliale(String filiale);

    String getGender();

    void setGender(String gender);

    String getTitle();

    void setTitle(String title);

    String getFirstName();

    void setFirstName(String firstName);

    String getName();

    void setName(String name);

    String getLanguage();

    void setLanguage(String language);

    String getLocale();

    void setLocale(String locale);

    String getEmail();

    void setEmail(String email);

    String getDepartment();

    void setDepartment(String department);

    String getFunction();

    void setFunction(String function);

    String getGUI();

    void setGUI(String gui);

    String getWorkPhone();

    void setWorkPhone(String workPhone);

    String getHandy();

    void setHandy(String handy);

    List<String> getUnit();

    void setUnit(List<String> unitList);

    PureDate getTrackingRestriction();

    void setTrackingRestriction(PureDate trackingRestriction);

    /**
     * Open map of additional named values that have no typed accessor in this interface.
     */
    Map<String,Object> getBsmExtraFields();

    void setBsmExtraFields(Map<String,Object> bsmExtraFields);

    

    PureDate getBirthdate();

    void setBirthdate(PureDate birthdate);

    String getLogin();

    void setLogin(String login);

    String getDefaultRole();

    void setDefaultRole(String defaultRole);

}
