/*
 * Builds the "CRM" module with two entity descriptors, one for companies and one for contacts.
 * Both are tied to ProjectileBackend and pass five true flags.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.crm.Company;
import de.norvovex.api.crm.CompanyFilter;
import de.norvovex.api.crm.CompanyResource;
import de.norvovex.api.crm.Contact;
import de.norvovex.api.crm.ContactFilter;
import de.norvovex.api.crm.ContactResource;

/**
 * Module for CRM.
 */
public class CRMModule extends Module {
	
	public CRMModule () throws SecurityException, NoSuchMethodException {
		super ();
		name = "CRM";
		
		// The Company entity is registered under the name "Customer", not "Company", and takes
		// "Companies" as an extra string.
		entities.add ( new Entity ( ProjectileBackend.class, Company.class, CompanyFilter.class, CompanyResource.class, true, true, true, true, true, "Customer", "Companies" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Contact.class, ContactFilter.class, ContactResource.class, true, true, true, true, true, "Contact" ) );
	}

}
