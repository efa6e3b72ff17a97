/*
 * Creates unit links from document links and unit snapshots from documents.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;

import de.norvovex.entity.adapter.snapshot.UnitSnapshotImpl;
import de.norvovex.entity.link.UnitLinkImpl;

public class Units {
	
	/**
	 * Resolves the link's first key as the unit id; a failed lookup is logged, not thrown, and the
	 * returned link has a null id.
	 */
	public static UnitLink createLink( Application application, String clientId, DocumentLink l ) {
		
		String unitId = null;
		try {
			unitId = Links.getFirstKey( application, l );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}
		
		return new UnitLinkImpl( clientId, unitId );
	}
	
	
	public static UnitSnapshot createSnapshot( Document d ) {
		return new UnitSnapshotImpl( d );
	}
	
	
	
}
