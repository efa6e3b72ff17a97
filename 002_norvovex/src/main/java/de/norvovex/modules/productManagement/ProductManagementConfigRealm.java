/*
 * Entity realm that serves the product management module configuration from the config datastore;
 * ProductAccessManagement reads its settings through it.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

import de.norvovex.projectile.modules.productManagement.ProductManagementConfigRealmType;

public class ProductManagementConfigRealm extends AbstractEntityRealm implements
ServerComponent {
	public ProductManagementConfigRealm (
		ConfigDatastore configDatastore, RealmWorld realmWorld ) {
		// Binds the realm to the MODULE type, the same type ProductAccessManagement uses in its
		// address when looking up the "ProductManagement" entry.
		super( configDatastore, realmWorld, ProductManagementConfigRealmType.MODULE );
	}

	/**
	 * @see com.cyteto.v20.application.components.ServerComponent#reload()
	 */
	public void reload() {
	}

}
