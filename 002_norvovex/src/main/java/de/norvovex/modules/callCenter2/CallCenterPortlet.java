/*
 * Provides a portal tile for the call center. Its view is built lazily by running
 * scripts/Action_CallCenter.java as a class with a portlet flag. The view is then cached, and the
 * tile is refreshed by invoking that script's findCustomers action on the cached view.
 */
package de.norvovex.modules.callCenter2;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.BasePortlet;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;

public class CallCenterPortlet extends BasePortlet {

	private View view;

	public CallCenterPortlet( WebBasedApplication application, PortalView introView, PortletConfig portletConfig ) {

		super( application, introView, portletConfig );

	}

	@Override
	public View getView() {

		// The script runs only on the first successful call, and the view it leaves in the
		// parameters is reused afterwards. A failure is logged and rethrown unchecked, so view
		// stays null and the next call tries again.
		if ( view == null ) {

			ContextParameters parameters = new ContextParameters(
					application);
			parameters.put("portlet", true);
			try {
				BshUtils.runAsClass(new File(Fullname
						.fullname("scripts/Action_CallCenter.java")),
						parameters);
				view = parameters.getView();

			} catch (Exception ex) {

				application.log(ex);
				throw new RuntimeException( "Error creating callcenter view", ex );

			}
		}
		return view;

	} // getView


	@Override
	public void reloadPortlet() {

		try {

			// Reads the view field directly rather than calling getView. Exceptions are shown to
			// the user instead of being thrown.
			application.performViewAction(view, "bshclass:Action_CallCenter.java#findCustomers" );

		} catch (Exception ex) {

			application.show(ex);

		}

	} // reloadPortlet



	@Override
	public String getTitle() {

		// Going through getView means that asking for the title builds the view if it does not
		// exist yet.
		return getView().getCaption( false );

	} // getTitle



	@Override
	public String getExtraConfig() {

		return null;

	} // getExtraConfig

}
