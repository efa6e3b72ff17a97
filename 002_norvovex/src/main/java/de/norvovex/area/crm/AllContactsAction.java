/*
 * Menu query action, placed under the CRM area key, that lists documents of type Customer; its
 * access key, query name and component name all come from the one NAME string, so renaming it
 * changes all three.
 */
package de.norvovex.area.crm;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.gui.AbstractQueryAction;
import com.cyteto.v20.gui.access.MenuAccessManager;

public class AllContactsAction extends AbstractQueryAction
	implements ApplicationComponent {

	private static final String ICON = "handshake";
	private static final String NAME = "AllContacts";

	public AllContactsAction(MenuAccessManager menuAccessManager) {
		super( CrmArea.CRM_AREA_KEY,
				menuAccessManager.getAccessKey( NAME ), ICON );
	}

	@Override
	protected Query getQuery() throws Exception {
		return Query.create( true, "Customer" );
	}

	@Override
	protected String getQueryName() {
		return NAME;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
