package de.norvovex.importer.interflex;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;

import de.norvovex.importer.ImportData;
import de.norvovex.importer.Parser;
import de.norvovex.importer.reader.CsvReader;
import de.norvovex.importer.zeus.ZeusTimesImporter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Imports the daily working times of the Interflex time recording: lines "PersonalNumber;Date;Time"
 * separated by ";" with the date as dd.MM.yyyy. Matching, converting and the clean-up after the
 * import are those of the Zeus time import.
 */
public class InterflexImporter extends ZeusTimesImporter
{

	private static final String[] COLUMNS = new String[]{ "PersonalNumber", "Date", "Time" };

	public InterflexImporter( Application application, Logger logger )
	{
		super( application, logger );
	}

	@Override
	protected Parser createParser( )
	{
		// The lines carry no header, so the column names are set here. Prepare and matching use
		// them as keys.
		CsvReader csvReader = new CsvReader( 0, ';' );
		csvReader.setNames( COLUMNS );
		return new Parser( csvReader )
		{
			protected ImportData prepareTable( List<Map<String, Value>> table )
			{
				// The format is lenient by default, unlike the one in AbsenceImporter, so
				// out-of-range parts roll over.
				DateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy" );
				for ( Map<String, Value> r : table )
				{
					Value dateValue = r.get( "Date" );
					if ( !J.isNull( dateValue ) )
					{
						try
						{
							Date date = dateFormat.parse( dateValue.stringValue() );
							// The row is changed in place, so the Zeus matching and converting get
							// a date value instead of text.
							r.put( "Date", new Value( date ) );
						}
						catch ( ParseException e )
						{
							// an unreadable date stays text and is only logged
							application.log( e );
						}
					}
				}
				return new ImportData( table );
			}
		};
	}

} // InterflexImporter
