/*
 * Holds the application and the configuration objects that the import works with. The constructor
 * loads the project creation configuration document, wraps it in Config, and builds Constants and
 * Format from it in that order, since each depends on what came before.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class MSProject {
    private Application application;
    private Config config;
    private Constants constants;
    private Format format;
    
    public MSProject( Application application ) {
	this.application = application;
	
	Document configDocument = null;
	try {
	    // A failed load is only logged, so Config is then built around a null document.
	    configDocument = application.getDocument( new DocumentLink( "Config", "ProjectCreation", new Value( "Default" ) ) );
	} catch ( Exception ex ) {
	    application.log( ex, "Cannot load configuration document for the MSProject interface" );	    
	}
	config = new Config( configDocument );
	constants = new Constants( application, config );
	format = new Format( this );
    }
    
    public Format getFormat() {
	return format;
    }

    public Config getConfig() {
	return config;
    }
    
    public Constants getConstants() {
	return constants;
    }

    public Application getApplication() {
	return application;
    }
}
