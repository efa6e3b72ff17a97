/*
 * Reads the title and link query parameters from one request in the constructor and keeps each one
 * as decode returns it. TopicResource.list builds one of these for each listing request.
 */
package de.norvovex.api.forum;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;

import de.norvovex.api.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for topics" )
public class TopicFilter extends DefaultFilter {
	

	private String title;
	private String link;

	public TopicFilter( ServerResource resource ) {
		super( resource );

		// An absent parameter reaches decode as null, because getQueryValue returns null for it.
		title = decode( resource.getQueryValue( "title" ) );
		link = decode( resource.getQueryValue( "link" ) );
				}
	
	@ApiNote( "Title of topic" )
	@ApiSample( "Meeting" )
	public String getTitle() {
		return title;
	}
	
	@ApiNote( "Document or URL related to forum topic" )
	@ApiSample( "^.|Default|Project|1|1" )
	public String getLink() {
		return link;
	}
			
}
