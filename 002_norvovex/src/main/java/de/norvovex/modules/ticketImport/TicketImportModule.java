/*
 * Simple module for ticket import that keeps the config realm it is built with and, when asked,
 * looks up the ticket import Module entity in that realm.
 */
package de.norvovex.modules.ticketImport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

import de.norvovex.projectile.modules.ticketImport.Module;
import de.norvovex.projectile.modules.ticketImport.TicketImportConfigRealmType;

public class TicketImportModule extends SimpleModule {

    private TicketImportConfigRealm configRealm;


    public TicketImportModule( Application application,
                               DocumentBasedTicketImportConfig config,
                               TicketImportConfigRealm configRealm ) {
        super( application, config );
        this.configRealm = configRealm;
    }


    public Module getTicketImportConfig() {
        // The lookup runs on every call with fixed arguments. The result is cast to Module, so a
        // found entity of another class throws ClassCastException, while a null result is returned
        // as null.
        return (Module) configRealm.find("0", TicketImportConfigRealmType.MODULE, "TicketImport");
    }

}
