/*
 * Keeps the modules of a license product consistent with its product. When the product changes, it
 * clears the module version. When the module version changes, it refreshes the module dropdowns in
 * any open module views.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;

import java.awt.event.ActionEvent;
import java.util.Set;

public class FrontendListener_LicenseProduct extends AbstractFrontendListener{

	public void confirmProduct ( ActionEvent actionEvent, View view) throws Exception
	{
		//Reset modules if linked product has changed:
		view.setFieldValue( "ModuleVersion2", new Value(Value.TYPE_DOCUMENT_LINK));
		view.redisplay();
	}

	public void confirmModuleVersion2 ( ActionEvent actionEvent, View view) throws Exception{
		view.redisplay();
		Application app = view.getApplication();
		// Dropdown reloading exists only in the gui5 interface. Other interfaces only redisplay
		// the view.
		if (app.gui5()) {
			
			ValueList licenseModules = view.getFieldValue("LicenseModules").collectionValue();
			Gui5Application guiApp = (Gui5Application)app;
			
			//Reload the module dropdowns in already open views of each module:
			for (Value vModule : licenseModules) {
				Set<View> viewIds = app.getViewManager().getViewsForDocument( vModule.documentLinkValue() );
				// A module with no open view returns null and is skipped.
				if (viewIds != null) {
					for (View moduleView: viewIds) {
						guiApp.reloadDropdowns(moduleView, "Module");						
					}
				}
			}

		}
	}
}
