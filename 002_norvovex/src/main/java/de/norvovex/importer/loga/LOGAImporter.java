package de.norvovex.importer.loga;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.log.Logger;

import de.norvovex.importer.DefaultParser;
import de.norvovex.importer.Parser;
import de.norvovex.importer.reader.CsvReader;
import de.norvovex.importer.staff.StaffImporter;

/**
 * Imports the employees of the LOGA personnel export: lines without a header line, separated by
 * ";", holding PersonalNumber, Name, FirstName, Email and Login in this order. Employees are found,
 * updated and created as by the staff import.
 */
public class LOGAImporter extends StaffImporter {

  public LOGAImporter( Application application, Logger logger ) {
    super( application, logger );
  }

  @Override
  protected Parser createParser() {
    CsvReader csvReader = new CsvReader( 0, ';' );
    // The LOGA export has no header line, so the names come from cols of the staff import, in file
    // order; otherwise the first employee line would be taken as the header.
    csvReader.setNames( cols );
    return new DefaultParser( csvReader );
  }

}
