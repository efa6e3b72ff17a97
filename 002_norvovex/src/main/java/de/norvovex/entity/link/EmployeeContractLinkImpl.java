/*
 * Links to one employee contract document by client id and contract id. snapshot loads the
 * document through the base class and converts it with EmployeeContracts.
 */
package de.norvovex.entity.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.entity.entities.EmployeeContractLink;
import de.norvovex.entity.entities.EmployeeContractSnapshot;
import de.norvovex.entity.entities.EmployeeContracts;

public class EmployeeContractLinkImpl extends AbstractLinkImpl implements EmployeeContractLink {



	private String id;



	public EmployeeContractLinkImpl( String clientId, String id ) {

		super( clientId );

		this.id = id;
	}



	@Override
	public DocumentLink createDocumentLink() {

		// The id is the single key of an EmployeeContract link in "Default". load pairs this link
		// with the client id.
		return new DocumentLink(
				"Default",
				"EmployeeContract",
				new Value( id ) );
	}



	@Override
	public String getId() {
		return id;
	}



	@Override
	public EmployeeContractSnapshot snapshot( Application resolver ) {

		Document document = load( resolver );

		// Null means load found no document for this id.
		if( document != null ) {

			return EmployeeContracts.createSnapshot( document );
		}

		return null;
	}

}
