package de.norvovex.importer.update;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import de.norvovex.importer.ImportSource;
import de.norvovex.importer.ImportView;
import de.norvovex.importer.Importer;

import java.util.Map;

/**
 * Import view for address updates; it binds the generic view to the Address document type.
 */
public class UpdateAddressImportView extends ImportView implements ApplicationComponent {
	
	/**
	 * Must implement exactly this constructor signature so it can be created
	 * automatically by the component resolving mechanism during reflection.
	 * 
	 * Call the super constructor and eventually add custom initializing code here.
	 * 
	 * @param application the calling application
	 * @param importer the importer
	 */
	public UpdateAddressImportView(Application application, Importer importer, ImportSource importSource, boolean hasDataChanges) {
		super(application, importer, importSource, hasDataChanges);
		// Must be set before setup(), which runs after the super constructor has returned.
		documentType = "Address";
		setup();
	}
	
	@Override
	protected Map<String,Byte> getCustomFields() {
		// Null means this view adds no custom fields.
		return null;
	}
	
	@Override
	protected void prepareCustom() {
		
	}	

}
