/*
 * Builds the employee import pipeline. It reads pipe-separated rows into five named columns and
 * passes them unchanged to the import data. The rows then go to ZeusEmployeeMatcher, which looks
 * them up by personal number, and to ZeusEmployeeConverter, which creates missing employees. A
 * plain Validator checks the results. prepareTypes ties the PersonalNumber column to the Employee
 * document type. The mapping, save and completion hooks do nothing, and onInvalid returns false.
 */
package de.norvovex.importer.zeus;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;

import de.norvovex.importer.Converter;
import de.norvovex.importer.ImportData;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;
import de.norvovex.importer.reader.CsvReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZeusEmployeeImporter extends Importer
{
	
    /**
     * Names are assigned by position to the '|'-separated fields of each line, so their order must
     * follow the source file's column order.
     */
    String[] cols = new String[]{ "PersonalNumber", 
    							  "Column2", 
    							  "LastName", 
    							  "FirstName", 
    							  "Column5" };

	public ZeusEmployeeImporter( Application application, Logger logger )
	{
		super( application, logger );
	}

	@Override
	protected Parser createParser()
	{
		CsvReader csvReader = new CsvReader( 0, '|' );
		csvReader.setNames( this.cols );

		Parser parser = new Parser( csvReader ) 
		{

			// Rows are wrapped without conversion; unlike the times import, no field is retyped
			// here.
			protected ImportData prepareTable( List<Map<String, Value>> table ) 
			{
				return new ImportData( table );
			}

		};

		return parser;

	} // createParser()


	@Override
	protected Matcher createMatcher()
	{
		return new ZeusEmployeeMatcher( this );
	}

	
	@Override
	protected Converter createConverter()
	{
		return new ZeusEmployeeConverter( this );
	}

	
	@Override
	protected Map<String[], String> prepareTypes()
	{
		Map<String[], String> types = new HashMap<String[], String>( );
		// Local array shadowing the field; its single entry is the key column that identifies an
		// Employee document.
		String[] cols = new String[]{ "PersonalNumber" };
		types.put( cols, "Employee" );

		return types;
	}

	
	@Override 
	protected void initMappings() 
	{
		// TODO: ggf. mappings für andere Dokumenttypen anlegen

	} // initMappings()

	
	@Override
	protected boolean onInvalid( Document document )
	{
		// TODO: verhalten bei ungültigen Dokumenten anpassen
		return false;
	}

	
	@Override
	protected void onSave( Document document )
	{
		// TODO: spezielle Operationen nach Speichern der Dokumente
	}

	
	@Override
	protected void onImport( )
	{
		// TODO: spezielle Operationen nach Abschluss des Imports
	}

	@Override
	protected Validator createValidator() 
	{
		return new Validator();
	}

	
} // ZeusEmployeeImporter
