/*
 * Builds the "ProductManagement" module with four entity descriptors for tickets, comments, module
 * versions and module heads, all tied to ProjectileBackend.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.productmanagement.Comment;
import de.norvovex.api.productmanagement.CommentFilter;
import de.norvovex.api.productmanagement.CommentResource;
import de.norvovex.api.productmanagement.ModuleHead;
import de.norvovex.api.productmanagement.ModuleHeadFilter;
import de.norvovex.api.productmanagement.ModuleHeadResource;
import de.norvovex.api.productmanagement.ModuleVersion;
import de.norvovex.api.productmanagement.ModuleVersionFilter;
import de.norvovex.api.productmanagement.ModuleVersionResource;
import de.norvovex.api.productmanagement.Ticket;
import de.norvovex.api.productmanagement.TicketFilter;
import de.norvovex.api.productmanagement.TicketResource;

/**
 * Module for ProductManagement.
 */
public class ProductManagementModule extends Module {
	
	/**
	 * Callers must handle NoSuchMethodException, a checked exception this constructor declares.
	 */
	public ProductManagementModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "ProductManagement";
		// Ticket and Comment pass all five flags as true, while ModuleVersion and ModuleHead below
		// pass true, false, true, false, false.
		entities.add ( new Entity ( ProjectileBackend.class, Ticket.class, TicketFilter.class, TicketResource.class, true, true, true, true, true, "Ticket" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Comment.class, CommentFilter.class, CommentResource.class, true, true, true, true, true, "Comment" ) );
		// Each entry here is named after its model class's simple name and adds no extra string.
		entities.add ( new Entity ( ProjectileBackend.class, ModuleVersion.class, ModuleVersionFilter.class, ModuleVersionResource.class, true, false, true, false, false, "ModuleVersion" ) );
		entities.add ( new Entity ( ProjectileBackend.class, ModuleHead.class, ModuleHeadFilter.class, ModuleHeadResource.class, true, false, true, false, false, "ModuleHead" ) );
	}

}
