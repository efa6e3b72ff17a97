/*
 * Supplies a scripted portlet by naming the script resource that renders it and the title shown
 * above it.
 */
package de.norvovex.modules.bsmDeveloper;

import com.cyteto.v20.intro.my.impl.ScriptedPortletFactory;

public class BsmDeveloperCockpitPortletFactory extends ScriptedPortletFactory {


    @Override
    public String getScript() {
        return "scripts/View_cyteto_BsmDeveloperCockpitPortlet.java";
    }


    @Override
    public String getTitle() {
        return "bsm developer cockpit";
    }


}
