package de.norvovex.area.project;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.ProjectCreationView;

/**
 * Placeholder action to present the available import/template options to be used
 * for creating new projects. It will not invoke any creation mechanism of its
 * own besides showing a {@link ProjectCreationView}.
 *
 */
public class ProjectCreationAction
	implements
	Action {

	private AccessControlKey accessControlKey;

	private byte option;


	/**
	 * Instantiate action.
	 * @param option 0 for template, otherwise MS Project import
	 * @param accessControlKey for this action
	 */
	public ProjectCreationAction(
		byte option,
		AccessControlKey accessControlKey ) {
		this.accessControlKey = accessControlKey;
		this.option = option;
	}


	@Override
	public AccessControlKey getAccessControlKey() {
		return accessControlKey;
	}


	@Override
	public LocalizedString getCaption() {
		// Any option other than 0 is shown as the MS Project import, both in caption and icon.
		return option == 0 ?
				ProjectCreationView.CAPTION_TEMPLATE :
				ProjectCreationView.CAPTION_MSPROJECT;
	}


	@Override
	public String getIcon() {
		return option == 0 ?
				"projecttemplate" :
				"importproject";
	}


	@Override
	public void perform( Application application ) {

		ProjectCreationConfig projectCreationConfig =
				application.getComponentOfType(
						ProjectCreationConfig.class );

		try {
			// The action only opens the creation view with the chosen option; a failure is shown
			// to the user, not thrown.
			application.showView( new ProjectCreationView(
					application, projectCreationConfig, option ) );
		} catch( Exception ex ) {
			application.show( ex );
		}
	}


	@Override
	public String getGroup() {
		return null;
	}


	@Override
	public String getName() {
		// The name is taken from the access key, so it follows the import option the key was built
		// from.
		return accessControlKey.getName();
	}


	private boolean ajax = false;
    public boolean getAjax() {
    	return ajax;
    }
    public void setAjax( boolean ajax ) {
    	this.ajax = ajax;
    }

    private boolean confirmOnFrontend;
    public boolean getConfirmOnFrontend() {
    	return confirmOnFrontend;
    }
    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
    	this.confirmOnFrontend = confirmOnFrontend;
    }
    
}
