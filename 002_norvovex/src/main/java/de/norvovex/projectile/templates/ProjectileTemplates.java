package de.norvovex.projectile.templates;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

/**
 * The product's global document types (of the "Default" datastore unless a definition's property
 * Datastore names another), installed at server start from their definitions stored in the
 * configuration datastore.
 */
public class ProjectileTemplates {

	/**
	 * The type of the stored definition documents (as DocumentHelper builds them).
	 */
	public static final String DEFINITION_TYPE = "DocumentTemplate";

	/**
	 * Installs a global type for each stored definition; a later definition of the same type
	 * replaces an earlier one.
	 */
	public static void createGlobalTemplates() {
		// Runs against the server's configuration datastore, so the server must be set up before
		// this is called.
		CollectionDocument definitions = ConfigDatastore.getInstance( Server.getServer() )
			.query( Query.create( false, DEFINITION_TYPE ) );
		for ( int i = 0; i < definitions.getDocumentCount(); i++ ) {
			// A definition without a document type is skipped, because nothing could be registered
			// for it.
			if ( definitions.getDocument( i ).hasValue( DocumentHelper.DOCUMENT_TYPE ) ) {
				// the property Datastore names another datastore the type is of
				com.cyteto.v20.document.Value datastore = definitions.getDocument( i ).getProperty( "Datastore" );
				// A missing property and a property holding null both fall back to "Default".
				String name = datastore == null || datastore.isNull() ? "Default" : datastore.stringValue();
				// Definitions are registered in query order, which decides which of two same-type
				// definitions stays.
				Templates.addGlobalTemplate( name,
					new DocumentBasedTemplate( definitions.getDocument( i ), name, false ) );
			}
		}
	}

}
