/*
 * Publishes the content-management site whose id equals the Id of the view's document, by looking
 * the site up through the application's CMSManager and handing it to that manager's site
 * publisher.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cms.CMSManager;
import com.cyteto.v20.cms.Site;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.BaseException;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class ActionListener_Site

    extends DefaultViewActionListener {


    public void generateSite( ActionEvent actionEvent, View view )
        throws BaseException, IOException {

        Application application = view.getApplication();
        CMSManager cmsManager = application.getComponentOfType( CMSManager.class );
        String siteId = view.getDocument().stringValue( "Id" );
        Site site = cmsManager.getSite( siteId );
        cmsManager.getSitePublishher().publish( site );
    }
}
