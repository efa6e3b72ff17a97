/*
 * Links to one unit document of a client by unit id. snapshot loads the document and converts it
 * with Units. equals and toString use only the unit id.
 */
package de.norvovex.entity.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import de.norvovex.entity.entities.UnitLink;
import de.norvovex.entity.entities.UnitSnapshot;
import de.norvovex.entity.entities.Units;

public class UnitLinkImpl extends AbstractLinkImpl implements UnitLink {



	private String unitId;



	public UnitLinkImpl( String clientId, String unitId ) {

		super( clientId );

		this.unitId = unitId;
	}



	/**
	 * Here the key is resolved inline rather than through a static helper. On
	 * DataNotFoundException the failure is logged and unitId keeps its default of null.
	 */
	public UnitLinkImpl( Application application, String clientId, DocumentLink unitLink ) {

		super( clientId );

		try {

			this.unitId = Links.getFirstKey( application, unitLink );

		} catch( DataNotFoundException ex ) {

			application.log( ex );
		}
	}



	@Override
	public UnitSnapshot snapshot( Application resolver ) {

		Document document = load( resolver );

		if( document != null ) {

			return Units.createSnapshot( document );
		}

		return null;
	}



	@Override
	public String getUnitId() {
		return unitId;
	}



	@Override
	public DocumentLink createDocumentLink() {

		return new DocumentLink(
				"Default",
				"Unit",
				new Value( unitId ) );
	}



	@Override
	public String toString() {
		return "Unit " + unitId;
	}



	@Override
	public boolean equals( Object o ) {

		// Compares only the unit id against any UnitLink, ignoring the client id, so units with
		// equal ids under different clients match.
		if( o instanceof UnitLink ) {

			return unitId.equals( ((UnitLink)o).getUnitId() );
		}

		return false;
	}

}
