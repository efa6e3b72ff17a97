package de.norvovex.importer.zeus;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;

import java.util.LinkedHashMap;
import java.util.Map;

public class ZeusEmployeeMatcher extends Matcher
{

	public ZeusEmployeeMatcher( Importer importer )
	{
		super( importer );
	}

	/**
	 * Matches an existing Employee solely by PersonalNumber; a null number is still used as the
	 * key.
	 */
	public void matchRow( int index, Map<String, Value> data )
	{
		Map<String, Value> keys = new LinkedHashMap<String, Value>();
		
		//Nach Personalnummer suchen
		keys.put( "PersonalNumber", data.get( "PersonalNumber" ) );
		
		// Das gefundene Dokument und das Ordnungskriterium PersonalNumber zurück geben
		add( index, "PersonalNumber", getDocument( "Employee", keys ), keys );

	} // matchRow()

	
} // ZeusEmployeeMatcher
