/*
 * Defines the drill tree node for the customer dimension, shown with the handshake icon, captioned
 * Customers and guarded by the customers access key.
 */
package de.norvovex.controlling.drill.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class CustomersNode extends ProjectileDimensionNode {
	
	
	public CustomersNode( Application application, AreaNode parent ) {
		super( application, parent, "customers",
				"handshake", new LocalizedString( "Document", "Customers" ), 
				ProjectileDrillAcl.CUSTOMERS, ProjectileDrillDimension.CUSTOMER );
	}


}
