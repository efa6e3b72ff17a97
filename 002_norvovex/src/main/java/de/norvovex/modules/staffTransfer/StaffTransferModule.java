/*
 * Passes the application and config to SimpleModule and adds no behaviour. Requiring the
 * document-based config type keeps casts of getConfig() to that type valid.
 */
package de.norvovex.modules.staffTransfer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class StaffTransferModule
    extends SimpleModule
{

    public StaffTransferModule( Application application, DocumentBasedStaffTransferConfig config ) {
        super( application, config );
    }

}
