/*
 * Carries the company list filters taken from the request query: the constructor first passes the
 * resource to DefaultFilter, then copies the name and category parameters into fields exposed by
 * annotated getters.
 */
package de.norvovex.api.crm;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;

import de.norvovex.api.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote("Filter criteria for company")
public class CompanyFilter
    extends
    DefaultFilter
{
    
    private String name;

    private String category;

    @ApiNote("Search for company name.")
    @ApiSample("Siemens")
    public String getName() {
        return name;
    }


    @ApiNote("Search for category.")
    @ApiSample("Customer")
    public String getCategory() {
        return category;
    }


    public CompanyFilter( ServerResource resource ) {
        super( resource );

        // Without a resource both criteria stay null; a parameter missing from the query also
        // yields null.
        if (resource != null) {
            name = resource.getQueryValue( "name" );
            category = resource.getQueryValue( "category" );
        }
    }

}
