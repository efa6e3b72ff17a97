/*
 * Wraps a link to a customer document as a drill entity on the CUSTOMER dimension; it can be built
 * from a link or from a bare id.
 */
package de.norvovex.controlling.drill.entities;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.impl.AbstractEntity;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.controlling.drill.ProjectileDrillDimension;

public class Customer extends AbstractEntity {
	
	/**
	 * Builds a link with "Default" and "Customer" as its first two parts and the id wrapped in a
	 * Value, then hands it to the link constructor.
	 */
	public Customer( Application application, String customerId ) {
		this( application, new DocumentLink( "Default","Customer",new Value( customerId ) ) );
	}

	public Customer( Application application, DocumentLink customerLink ) {
		super( application, customerLink );
	}

	public DrillDimension getDimension() {
		return ProjectileDrillDimension.CUSTOMER;
	}
}
