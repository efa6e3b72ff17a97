/*
 * Module built from its document-based config that, during construction, registers a portlet class
 * for the developer cockpit with the intro plugins. Registration happens only when the application
 * has a GUI.
 */
package de.norvovex.modules.bsmDeveloper;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.locale.Loc;

import de.norvovex.intro.plugins.ProjectileIntroPlugins;

public class BsmDeveloperModule extends SimpleModule {

    public BsmDeveloperModule(
            Application application,
            DocumentBasedBsmDeveloperConfig config ) {
        super( application, config );

        init();

    }
    
    /**
     * Runs after super, so the inherited application field is already set. Headless applications
     * skip the portlet registration entirely.
     */
    private void init() {
        if( application.hasGui() ) {
            ProjectileIntroPlugins.add( application,
                    new PortletClass(
                            "BsmDeveloper",
                            "fff_wrench",
                            BsmDeveloperCockpitPortletFactory.class,
                            Loc.name( "Bsm developer" ) ) );
        }
    }


}
