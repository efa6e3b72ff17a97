/*
 * Entity realm that reads entities of type TicketImportConfigRealmType.MODULE from the config
 * datastore through AbstractEntityRealm. It is also a server component, and its reload leaves the
 * realm unchanged.
 */
package de.norvovex.modules.ticketImport;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

import de.norvovex.projectile.modules.ticketImport.TicketImportConfigRealmType;

public class TicketImportConfigRealm
            extends AbstractEntityRealm
            implements ServerComponent {

    public TicketImportConfigRealm( ConfigDatastore configDatastore,
                                    RealmWorld realmWorld ) {
        super( configDatastore, realmWorld, TicketImportConfigRealmType.MODULE );
    }


    @Override
    public void reload() {
        // nothing to be done
    }

}
