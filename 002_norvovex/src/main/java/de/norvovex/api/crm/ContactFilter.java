/*
 * Carries the contact list filters from the request query: after DefaultFilter takes the resource,
 * the constructor copies the last name, first name and company parameters into fields exposed by
 * annotated getters.
 */
package de.norvovex.api.crm;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;

import de.norvovex.api.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote("Filter criteria for contact")
public class ContactFilter
    extends
    DefaultFilter
{
    
    private String contactLastName;

    private String contactFirstName;

    private String company;

    @ApiNote("Search for last name.")
    @ApiSample("Meier")
    public String getContactLastName() {
        return contactLastName;
    }


    @ApiNote("Search for first name.")
    @ApiSample("Hans")
    public String getContactFirstName() {
        return contactFirstName;
    }


    @ApiNote("Search for company id.")
    @ApiSample("1")
    public String getCompany() {
        return company;
    }


    public ContactFilter( ServerResource resource ) {
        super( resource );

        // A null resource leaves all three criteria null; otherwise a parameter missing from the
        // query also yields null.
        if (resource != null) {
            contactLastName = resource.getQueryValue( "contactLastName" );
            contactFirstName = resource.getQueryValue( "contactFirstName" );
            company = resource.getQueryValue( "company" );
        }
    }

}
