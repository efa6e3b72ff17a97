/*
 * Holds an entry limit for REST list requests, starting from a configured property with a default
 * of 1000 that a request's maxEntryCount query parameter can replace.
 */
package de.norvovex.api;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import org.restlet.resource.ServerResource;

public class DefaultFilter {

    /**
     * The field initializer runs before either constructor body, so a query value set later wins.
     */
    private Integer maxEntryCount = ( int ) BSM.getProperty( "bsm.rest.list.maxEntryCount", 1000 );


    @ApiNote( "Return max this amount of entries. Use -1 to return all." )
    @ApiSample( "1000" )
    public Integer getMaxEntryCount() {
        return maxEntryCount;
    }


    public DefaultFilter() {
    }


    public DefaultFilter( ServerResource resource ) {
        if( resource != null ) {
            // A null resource keeps the configured limit, and only a value passing J.notNull
            // replaces it.
            String parameter = decode( resource.getQueryValue( "maxEntryCount" ) );
            if( J.notNull( parameter ) )
                maxEntryCount = Value.toInt( parameter );
        }
    }


    /**
     * Returns the query value unchanged.
     */
    protected static String decode( String id ) {
        return id;
    }


}
