package de.norvovex.projectCreation;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

/**
 * Customize how the ProjectCreator imports project templates.
 *
 */
public class ProjectCreationConfig implements ApplicationComponent {

	private Document importDefinition;

	/**
	 * Throws at construction when the ProjectCreation customization is absent, so every getter may
	 * assume it exists.
	 */
	public ProjectCreationConfig( Projectile projectile ) {
		importDefinition = projectile.getCustomization( "ProjectCreation" );
		if ( importDefinition == null )
			throw new RuntimeException( "ProjectCreation definition required in config" );
	}

	/**
	 * Any of these import options may be activated in the import dialog.
	 */
	public ValueList getImportOptions() {
		return importDefinition.collectionValue( "ImportOptions" );
	}

	/**
	 * @return the directory where templates can be found, "config" if none is set.
	 */
	public String getTemplateDirectory() {
		String directory = importDefinition.stringValue( "TemplateDirectory" );
		// Both null and the empty string fall back to "config".
		if ( directory==null || directory.equals( "" ) )
			directory = "config";
		return directory;
	}

	/**
	 * Maps project template employees to employees in this Datastore.
	 */
	public ValueList getEmployeeTranslationTable() {
		return importDefinition.collectionValue( "EmployeeTranslationTable" );
	}

	/**
	 * Maps project template occupations to occupations in this Datastore.
	 */
	public ValueList getOccupationTranslationTable() {
		return importDefinition.collectionValue( "OccupationTranslationTable" );
	}

	/**
	 * Should import mode be forward calculation?
	 */
	public boolean getDefaultForwardCalculation() {
		// A missing setting means backward calculation.
		if ( importDefinition.has( "DefaultForwardCalculation" ) ) {
			return importDefinition.booleanValue( "DefaultForwardCalculation" );
		} else {
			return false; // default is backward calculation
		}
	}

	/**
	 * @return the preset filter for the employee selection.
	 */
	public String getPresetEmployeeFilter() {
		return importDefinition.stringValue( "PresetEmployeeFilter" );
	}

	public void reload() throws DatastoreException {
		importDefinition.reload();
	}
}
