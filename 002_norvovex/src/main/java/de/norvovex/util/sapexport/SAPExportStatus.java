package de.norvovex.util.sapexport;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * Server collection listing every status name, in enum order, as selectable values.
 */
public class SAPExportStatus extends SimpleServerCollection implements Startable, ServerComponent {

	public static enum Type {
		A, // Allgemeine Adresse
		C, // Adresse mit Debitorennr. (Debitor schon vorhanden) 
		I, // Beim Speichern wurde eine neue debitor angelegt
		B, // Adresse nach interner Abstimmung
		L, // Adresse verriegelt
		/**
		 * The export code stores U unless a new debtor or creditor gets I.
		 */
		U, // Adresse wurde geändert und muss neu in SAP angelegt werden (Ein unbekanntes Ergebnis) 
		S  // Adresse mit Sachkontonr.
	}; 
	
	public static String NAME = "SAPExportStatus";
	
	public SAPExportStatus( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, NAME );
		// Adds one value per enum constant, so a new constant appears here automatically.
		for ( Type type : Type.values() ) {
			add( new Value( type.name() ) );
		}
	}

	public void start() {
	}

	public void stop() {
	}

}
