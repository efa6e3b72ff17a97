/*
 * Sets up the import view of the unit import so that it shows Unit documents, and adds no custom
 * fields or custom preparation of its own.
 */
package de.norvovex.importer.staff;

import com.cyteto.v20.application.Application;

import de.norvovex.importer.ImportSource;
import de.norvovex.importer.ImportView;
import de.norvovex.importer.Importer;

import java.util.Map;

/**
 * Shows the rows and the resulting Unit documents of a StaffUnitImporter.
 */
public class StaffUnitImportView extends ImportView {

  public StaffUnitImportView( Application application, Importer importer, ImportSource source,
      boolean provideDataChanges ) {
    super( application, importer, source, provideDataChanges );
    // Assigned between the super call and setup, so setup already finds the type.
    documentType = "Unit";
    setup();
  }

  @Override
  protected Map<String, Byte> getCustomFields() {
    return null;
  }

  @Override
  protected void prepareCustom() {
  }

}
