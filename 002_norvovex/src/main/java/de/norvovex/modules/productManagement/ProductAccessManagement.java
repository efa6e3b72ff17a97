/*
 * Propagates access rights down the product hierarchy: module heads, their versions, tickets and
 * submodules. Nothing happens unless the ProductManagement module configuration, looked up in the
 * constructor, has access-right inheritance on. checkAccess turns a document into an entity and
 * calls the matching checkAccessRights overload with no forced parent rights. updateAccessRights
 * then decides whether to copy the parent's relatives and friends, and the caller saves with
 * RIGHTS_ONLY hints if asked to. When a module head's rights need saving, each version, ticket and
 * submodule under it gets the head's rights forced on it and is always saved.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.ObjectUtils;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.ModuleHead;
import de.norvovex.pmkernel2.entities.ModuleVersion;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Ticket;
import de.norvovex.projectile.modules.productManagement.Module;
import de.norvovex.projectile.modules.productManagement.ProductManagementConfigRealmType;

import java.util.Iterator;

public class ProductAccessManagement implements ApplicationComponent {

	/**
	 * Configuration entry read once in the constructor; every checkAccessRights overload tests its
	 * inherit flag first.
	 */
	private Module config;
	private PMEntityRealm entityRealm;
	private String clientId;

	public ProductAccessManagement( 
		ProductManagementConfigRealm configRealm, 
		PMEntityRealm entityRealm,
		Application application ) {

		// Client id used both for the configuration lookup and for finding an entity's stored copy
		// in updateAccessRights.
		clientId = application.getClientId();
		
		config = (Module)configRealm.find( 
			clientId, 
			new EntityAddress( ProductManagementConfigRealmType.MODULE, "ProductManagement" ) );
		
		this.entityRealm = entityRealm;
		
	}
	
	/**
	 * Save failures are logged, not rethrown, so the recursion into children still runs even if
	 * the head's own save fails.
	 */
	public void checkAccessRights( ModuleHead moduleHead, IndividualAccessRights parentAccess, boolean save ) {
		if ( config.getInheritAccessRights() ) {
			if ( updateAccessRights( moduleHead, parentAccess ) ) {
				if ( save ) { 
					try {
						moduleHead.save( UpdateHints.RIGHTS_ONLY );
					}
					catch ( BaseException ex ) {
						BsmLogger.logger.error( "Error while setting access rights", ex );
					}
				}
				// Children receive the head's rights after updateAccessRights has set them.
				// Because the forced rights are non-null, each child's relatives and friends are
				// overwritten and then saved.
				Iterator i = moduleHead.getVersions().iterator();
				while ( i.hasNext() ) {
					ModuleVersion moduleVersion = (ModuleVersion)i.next();
					checkAccessRights( moduleVersion, moduleHead.getIndividualAccessRights(), true );
				}
				i = moduleHead.getTickets().iterator();
				while ( i.hasNext() ) {
					Ticket ticket = (Ticket)i.next();
					checkAccessRights( ticket, moduleHead.getIndividualAccessRights(), true );
				}				
				i = moduleHead.getSubModules().iterator();
				while ( i.hasNext() ) {
					ModuleHead subModule = (ModuleHead)i.next();
					checkAccessRights( subModule, moduleHead.getIndividualAccessRights(), true );
				}				
			}
		}
	}
	
	/**
	 * Versions have no children here, so only the version itself is updated.
	 */
	public void checkAccessRights( ModuleVersion moduleVersion, IndividualAccessRights parentAccess, boolean save ) {
		if ( config.getInheritAccessRights() ) {
			if ( updateAccessRights( moduleVersion, parentAccess ) ) {
				if ( save ) {
					try {
						moduleVersion.save( UpdateHints.RIGHTS_ONLY );
					}
					catch ( BaseException ex ) {
						BsmLogger.logger.error( "Error while setting access rights", ex );
					}
				}
			}
		}
	}
	
	public void checkAccessRights( Ticket ticket, IndividualAccessRights parentAccess, boolean save ) {
		if ( config.getInheritAccessRights() ) {
			if ( updateAccessRights( ticket, parentAccess ) ) {
				if ( save ) {
					try {
						ticket.save( UpdateHints.RIGHTS_ONLY );
					}
					catch ( BaseException ex ) {
						BsmLogger.logger.error( "Error while setting access rights", ex );
					}
				}				
			}
		}
	}
	
	/**
	 * Returns true when the entity's rights need saving, either because they were already changed
	 * or because this call copied relatives and friends from the parent. With forced parent rights
	 * the copy always happens. Otherwise the current parent is compared with the parent of the
	 * stored copy. The copy happens only when a parent exists, its address differs from the stored
	 * one, and the relatives or friends differ. For example, a ticket moved from module A to B
	 * with different relatives is updated, while a ticket still under A is not.
	 */
	private boolean updateAccessRights( Entity entity, IndividualAccessRights forceParentAccess ) {
		if ( entity.rightsHaveChanged() ) {
			// Rights were already changed: leave them as they are
			return true;
		}
		else {
			IndividualAccessRights localRights = entity.getIndividualAccessRights();
			IndividualAccessRights parentRights = null;
			boolean needUpdate = false;
			if ( forceParentAccess != null ) {
				parentRights = forceParentAccess;
				needUpdate = true;
			}
			else {
				EntityAddress parentAddress = null;
				EntityAddress oldParentAddress = null;
				if ( parentRights == null ) {
					ModuleHead parent = getParent( entity );
					if ( parent != null ) {
						parentRights = parent.getIndividualAccessRights();
						parentAddress = new EntityAddress( parent );
					}
					// The stored copy, found by address, shows which parent the entity had before
					// its current, unsaved changes.
					Entity oldVersion = entity.getRealm().find( clientId, new EntityAddress( entity ) );
					if ( oldVersion != null ) {
						ModuleHead oldParent = getParent( oldVersion );
						if ( oldVersion != null ) {
							oldParent = getParent( oldVersion );
						}
						if ( oldParent != null ) {
							oldParentAddress = new EntityAddress( oldParent );
						}
					}
				}				
				needUpdate = parentRights != null && 
					!ObjectUtils.equal( parentAddress, oldParentAddress, true ) && 
					!AccessUtils.equalRelativesAndFriends( localRights, parentRights );
			}
			if ( needUpdate ) {
				// Only relatives and friends are replaced; the new rights object is built from the
				// local rights, so the rest of them carries over.
				IndividualAccessRights newLocalRights = new IndividualAccessRights( localRights );
				newLocalRights.setRelatives( parentRights.getRelatives() );
				newLocalRights.setFriends( parentRights.getFriends() );
				entity.setIndividualAccessRights( newLocalRights );
				return true;
			}
		}
		return false;
	}

	/**
	 * @param entity A ModuleHead, a ModuleVersion or a Ticket
	 * @return The ModuleHead this entity belongs to or <code>null</code>, if there is no parent ModuleHead
	 */
	public static ModuleHead getParent( Entity entity ) {
		// Types other than these three yield null, and a DataNotFoundException while resolving the
		// parent is swallowed, which also yields null.
		ModuleHead parent = null;
		try {
			if ( entity.getEntityType() == PMKernelEntityRealmType.MODULE_HEAD ) {
				parent = ((ModuleHead)entity).getParent();
			}
			else if ( entity.getEntityType() == PMKernelEntityRealmType.MODULE_VERSION ) {
				parent = (ModuleHead)((ModuleVersion)entity).getModuleHead();
			}
			else if ( entity.getEntityType() == PMKernelEntityRealmType.TICKET ) {
				parent = (ModuleHead)((Ticket)entity).getModuleHead();
			}
		}
		catch ( DataNotFoundException ex ) {}
		return parent;
	}
	
	/**
	 * Entity types other than head, version and ticket are ignored; passing null rights makes
	 * updateAccessRights look the parent up itself.
	 */
	public void checkAccess( Document document, boolean save ) {
		Entity entity = entityRealm.create( document );
		if ( entity.getEntityType() == PMKernelEntityRealmType.MODULE_HEAD  ) {
			checkAccessRights( (ModuleHead)entity, null, save );
		}
		else if ( entity.getEntityType() == PMKernelEntityRealmType.MODULE_VERSION  ) {
			checkAccessRights( (ModuleVersion)entity, null, save );
		}
		else if ( entity.getEntityType() == PMKernelEntityRealmType.TICKET  ) {
			checkAccessRights( (Ticket)entity, null, save );
		}
	}
	
}
