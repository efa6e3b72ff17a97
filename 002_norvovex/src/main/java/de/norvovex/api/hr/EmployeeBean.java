/*
 * Backs the Employee interface with the generic property store of EntityBean. Every getter reads a
 * named property with get and casts it, and every setter writes it with set under the same key.
 * Two static maps, shared by all instances, hold field renames and value converters and are handed
 * out through getRenames and getRetypes. fromDocument lets the base class fill the bean from a
 * Document first and then sets the display name from the document itself.
 */
package de.norvovex.api.hr;

import com.cyteto.v20.bean.BeanAccessControl;
import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmployeeBean extends EntityBean<Employee> implements Employee {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every EmployeeBean, so a change here affects all instances, not just one.
     */
    private static Map<String, String> renames = new HashMap<>();

    /**
     * Left empty, so no property of this bean gets a converter.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {

        // Maps the field named employee to the bean property id, which is the key that getId and
        // setId read and write.
        renames.put( "employee", "id" );
        
    }


    public EmployeeBean() {

        super( Employee.class );
    }


    protected Map<String, String> getRenames() {
        return renames;
    }


    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }


    @Override
    public String getId() {
        // The property key is id, not employee, which matches the rename registered in the static
        // block.
        return (String) get( "id" );
    }


    @Override
    public void setId( String employee ) {
        set( "id", employee );
    }

    @Override
    public String getDisplayName() {
        return (String) get( "displayName" );
    }


    @Override
    public void setDisplayName( String displayName ) {
        set( "displayName", displayName );
        
    }

    @Override
    public String getPersonalNumber() {
        return (String) get( "personalNumber" );
    }


    @Override
    public void setPersonalNumber( String personalNumber ) {
        set( "personalNumber", personalNumber );
    }

    /**
     * Unboxes the stored Boolean, so reading before active has been stored throws
     * NullPointerException instead of returning false.
     */
    @Override
    public boolean getActive() {
        return (Boolean) get( "active" );
    }


    @Override
    public void setActive( boolean active ) {
        set( "active", active );
    }

    @Override
    public String getStatus() {
        return (String) get( "status" );
    }


    @Override
    public void setStatus( String status ) {
        set( "status", status );
    }

    @Override
    public String getFiliale() {
        return (String) get( "filiale" );
    }


    @Override
    public void setFiliale( String filiale ) {
        set( "filiale", filiale );
    }

    @Override
    public String getGender() {
        return (String) get( "gender" );
    }


    @Override
    public void setGender( String gender ) {
        set( "gender", gender );
    }

    @Override
    public String getTitle() {
        return (String) get( "title" );
    }


    @Override
    public void setTitle( String title ) {
        set( "title", title );
    }

    @Override
    public String getFirstName() {
        return (String) get( "firstName" );
    }


    @Override
    public void setFirstName( String firstName ) {
        set( "firstName", firstName );
    }

    @Override
    public String getName() {
        return (String) get( "name" );
    }


    @Override
    public void setName( String name ) {
        set( "name", name );
    }

    @Override
    public String getLanguage() {
        return (String) get( "language" );
    }


    @Override
    public void setLanguage( String language ) {
        set( "language", language );
    }

    @Override
    public String getLocale() {
        return (String) get( "locale" );
    }


    @Override
    public void setLocale( String locale ) {
        set( "locale", locale );
    }

    @Override
    public String getEmail() {
        return (String) get( "email" );
    }


    @Override
    public void setEmail( String email ) {
        set( "email", email );
    }
    
    @Override
    public String getWorkPhone() {
        return (String) get( "workPhone" );
    }


    @Override
    public void setWorkPhone( String workPhone ) {
        set( "workPhone", workPhone );
    }

    @Override
    public String getHandy() {
        return (String) get( "handy" );
    }


    @Override
    public void setHandy( String handy ) {
        set( "handy", handy );
    }


    @Override
    public String getDepartment() {
        return (String) get( "department" );
    }


    @Override
    public void setDepartment( String department ) {
        set( "department", department );
    }


    @Override
    public String getFunction() {
        return (String) get( "function" );
    }


    @Override
    public void setFunction( String function ) {
        set( "function", function );
    }


    /**
     * The accessor name is upper case but the stored key is the lower case gui, and setGUI must
     * use the same key.
     */
    @Override
    public String getGUI() {
        return (String) get( "gui" );
    }


    @Override
    public void setGUI( String GUI ) {
        set( "gui", GUI );
    }


    @Override
    public PureDate getTrackingRestriction() {
        return (PureDate) get( "trackingRestriction" );
    }


    @Override
    public void setTrackingRestriction( PureDate trackingRestriction ) {
        set( "trackingRestriction", trackingRestriction );
    }


    /**
     * Unchecked cast: the stored list is returned as it is, and its elements are only checked as
     * Strings when a caller reads them into String variables.
     */
    @Override
    public List<String> getUnit() {
        return (List<String>) get( "unit" );
    }


    @Override
    public void setUnit( List<String> unitList ) {
        set( "unit", unitList );
    }


    @Override
    public PureDate getBirthdate() {
        return (PureDate) get( "birthdate" );
    }


    @Override
    public void setBirthdate( PureDate birthdate ) {
        set( "birthdate", birthdate );
    }


    @Override
    public String getLogin() {
        return (String) get( "login" );
    }


    @Override
    public void setLogin( String login ) {
        set( "login", login );
    }


    @Override
    public String getDefaultRole() {
        return (String) get( "defaultRole" );
    }


    @Override
    public void setDefaultRole( String defaultRole ) {
        set( "defaultRole", defaultRole );
    }

    
    /**
     * Calls the base implementation first so the requested fields are loaded, then sets
     * displayName. This order makes the document's own display name win over any value the base
     * class put there. When access is below 1, displayName keeps whatever the base class left,
     * which may be nothing.
     */
    @Override
    public void fromDocument( Document document, List<String> fields, BeanAccessControl access ) {

        super.fromDocument( document, fields, access );
        // display name only when the document grants at least read access
        if( document.getAccess() >= 1 ) {

            setDisplayName( document.getDisplayName( false ) );

        }

    }    

}
