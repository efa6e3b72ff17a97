/*
 * Adds no fields or parsing of its own beyond what DefaultFilter reads from the resource.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.annotations.ApiNote;

import de.norvovex.api.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for todos" )
public class FreeJobFilter extends DefaultFilter {

  public FreeJobFilter( ServerResource resource ) {
    super( resource );
  }


}
