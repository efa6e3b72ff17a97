/*
 * Reads the text, topic, inReplyTo and link query parameters from one request, once, in the
 * constructor. Each raw value passes through the inherited decode and is kept for the getters.
 * ForumEntryResource.list builds one of these for each listing request. ApiNote and ApiSample
 * describe each criterion for the API documentation.
 */
package de.norvovex.api.forum;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;

import de.norvovex.api.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for entries" )
public class ForumEntryFilter extends DefaultFilter {
	

	private String text;
	private String topic;
	private String inReplyTo;
	private String link;

	public ForumEntryFilter( ServerResource resource ) {
		// The base filter gets the same resource, so it can read its own parameters before the
		// ones below.
		super( resource );

		// Restlet's getQueryValue yields null for a parameter that is absent, so decode receives
		// null in that case.
		text = decode( resource.getQueryValue( "text" ) );
		topic = decode( resource.getQueryValue( "topic" ) );
		inReplyTo = decode( resource.getQueryValue( "inReplyTo" ) );
		link = decode( resource.getQueryValue( "link" ) );
				}
	
	@ApiNote( "Text contained in forum entry" )
	@ApiSample( "Server" )
	public String getText() {
		return text;
	}
	
	@ApiNote( "Exact topic name" )
	@ApiSample( "Servlet" )
	public String getTopic() {
		return topic;
	}
	
	@ApiNote( "Id of original entry, to which this is a reply." )
	@ApiSample( "100" )
	public String getInReplyTo() {
		return inReplyTo;
	}
	
	@ApiNote( "Document or URL related to forum entry" )
	@ApiSample( "^.|Default|Project|1|1" )
	public String getLink() {
		return link;
	}
		
}
