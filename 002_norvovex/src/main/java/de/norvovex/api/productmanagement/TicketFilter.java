/*
 * Turns the query string of a ticket request into filter criteria: the constructor reads
 * customerId, statuses, standardNew, versionFrom and versionTo, decodes each, and keeps it only
 * when J.notNull accepts it. statuses is split on commas into a trimmed list, and the other four
 * are stored as given. With only getters, the criteria are fixed once construction ends, and the
 * @ApiNote and @ApiSample annotations describe each one.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;

import de.norvovex.api.DefaultFilter;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ServerResource;

@ApiNote ( "Filter criteria for ticket" )
public class TicketFilter extends DefaultFilter {

    private String customerId;
    // Java runs this initializer after super(resource) returns, so the list is an empty ArrayList
    // when parsing starts and stays empty when no statuses parameter is given.
    private List<String> statuses = new ArrayList<> ();
    private String standardNew;
    private String versionFrom;
    private String versionTo;

    @ApiNote ( "Find tickets of customer with this id" )
    @ApiSample ( "2460" )
    public String getCustomerId () {
        return customerId;
    }

    @ApiNote ( "Find tickets with one of these statuses" )
    @ApiSample ( "01,02,08,10" )
    public List<String> getStatuses () {
        return statuses;
    }

    @ApiNote ( "Find tickets with this value of the field StandardNew (is this a standard ticket)" )
    @ApiSample ( "0" )
    public String getStandardNew () {
        return standardNew;
    }

    @ApiNote ( "Find tickets with this release version or newer" )
    @ApiSample ( "0" )
    public String getVersionFrom () {
        return versionFrom;
    }

    @ApiNote ( "Find tickets with this release version or older" )
    @ApiSample ( "0" )
    public String getVersionTo () {
        return versionTo;
    }

    public TicketFilter ( ServerResource resource ) {

        super ( resource );

        // customerId

        String parameter = decode ( resource.getQueryValue ( "customerId" ) );

        if ( J.notNull ( parameter ) ) {
            this.customerId = parameter;
        }

        // statuses

        parameter = decode ( resource.getQueryValue ( "statuses" ) );

        if ( J.notNull ( parameter ) ) {
            // Clearing limits the list to exactly the parts of this parameter.
            statuses.clear ();
            // Example: "01, 02,08" gives ["01", "02", "08"] after trim; String.split drops
            // trailing empty parts, so "01,02," gives ["01", "02"], but "01,,02" keeps an empty
            // entry in the middle.
            for ( String status : parameter.split ( "," ) ) {
                statuses.add ( status.trim () );
            }
        }

        // standardNew

        parameter = decode ( resource.getQueryValue ( "standardNew" ) );

        if ( J.notNull ( parameter ) ) {
            this.standardNew = parameter;
        }

        // versionFrom

        parameter = decode ( resource.getQueryValue ( "versionFrom" ) );

        if ( J.notNull ( parameter ) ) {
            this.versionFrom = parameter;
        }

        // versionTo

        parameter = decode ( resource.getQueryValue ( "versionTo" ) );

        if ( J.notNull ( parameter ) ) {
            this.versionTo = parameter;
        }

    }

}
