/*
 * Extends the standard create-documents node with one action node per import option from
 * ProjectCreationConfig. Options are matched case-insensitively: msproject yields a
 * ProjectCreationAction with option 1, template yields one with option 0, and any other option
 * adds nothing. Each added node's build key is this node's key extended by the option text as
 * configured, and its access key is an ImportOptionAccess for that text.
 */
package de.norvovex.area.project;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.base.CreateDocumentsNode;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.access.ImportOptionAccess;

import java.util.Iterator;
import java.util.List;

public class ProjectCreateNewDocumentsNode
	extends
	CreateDocumentsNode {

	public ProjectCreateNewDocumentsNode(
		Application application,
		AreaNode parent,
		BuildKey key,
		String icon,
		LocalizedString caption,
		AccessControlKey accessControlKey,
		String datastore,
		List<String> creatableTypes ) {
		super( application,
			parent,
			key,
			icon,
			caption,
			accessControlKey,
			datastore,
			creatableTypes );

		ProjectCreationConfig projectCreationConfig =
				application.getComponentOfType( ProjectCreationConfig.class );
		Iterator<Value> i = projectCreationConfig.getImportOptions().iterator();
		while( i.hasNext() ) {
			String option = i.next().stringValue();
			AccessControlKey optionAccess = new ImportOptionAccess( option );
			Action action = null;
			// Option 1 imports from MS Project, option 0 creates from a template
			if( option.toLowerCase().equals( "msproject" ) ) {
				action = new ProjectCreationAction( (byte) 1, optionAccess );
			} else if( option.toLowerCase().equals( "template" ) ) {
				action = new ProjectCreationAction( (byte) 0, optionAccess );
			}
			if( action != null )
				add( new ActionBuildNode(
					new SimpleBuildKey( key, option ), action ) );
		}
	}


}
