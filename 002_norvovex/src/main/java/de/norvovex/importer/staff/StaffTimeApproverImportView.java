/*
 * Sets up the import view of the time approver import so that it shows Employee documents, and
 * adds no custom fields or custom preparation of its own.
 */
package de.norvovex.importer.staff;

import com.cyteto.v20.application.Application;

import de.norvovex.importer.ImportSource;
import de.norvovex.importer.ImportView;
import de.norvovex.importer.Importer;

import java.util.Map;

/**
 * Shows the rows and the resulting Employee documents of a StaffTimeApproverImporter.
 */
public class StaffTimeApproverImportView extends ImportView {

  public StaffTimeApproverImportView( Application application, Importer importer, ImportSource source,
      boolean provideDataChanges ) {
    super( application, importer, source, provideDataChanges );
    // The type is assigned after the super call and before setup, so it is already in place when
    // setup runs.
    documentType = "Employee";
    setup();
  }

  @Override
  protected Map<String, Byte> getCustomFields() {
    // Returns null rather than an empty map.
    return null;
  }

  @Override
  protected void prepareCustom() {
  }

}
