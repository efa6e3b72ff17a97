/*
 * Builds access keys for import options: a shared importOption key under project creation, and one
 * child key for each option name, captioned with that name.
 */
package de.norvovex.projectCreation.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

// access key for a single import option below IMPORT_OPTION
public class ImportOptionAccess extends SimpleKey {

	public static final AccessControlKey IMPORT_OPTION
	  = new SimpleKey( ProjectCreationAcl.PROJECT_CREATION
	  , "importOption"
	  , new LocalizedString( "Import"
			                   , "Import option" ) );

  public ImportOptionAccess( String importOption ) {
    super( IMPORT_OPTION
    , importOption
    , new LocalizedString( "Import", importOption ) );
  }
  
}
