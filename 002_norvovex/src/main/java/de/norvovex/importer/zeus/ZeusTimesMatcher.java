/*
 * Matches time rows to existing WorkingTime documents. It resolves the row's personal number to an
 * Employee link and writes that link, plus Presence set to present, back into the row map; the
 * converter and WTCache read both later. The row is then looked up by Date, Employee and Presence
 * with one equality condition per key. The result and the keys are registered through add, with
 * PersonalNumber as the ordering criterion.
 */
package de.norvovex.importer.zeus;

import com.cyteto.v20.J;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.pmkernel.WorkingTimeType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZeusTimesMatcher extends Matcher
{

	/**
	 * Holds only successful lookups, so an unknown personal number is queried and logged again on
	 * every row that carries it.
	 */
	private Map<Value, DocumentLink> pnCache = new HashMap<Value, DocumentLink>( );


	public ZeusTimesMatcher( Importer importer )
	{
		super( importer );
	}


	public void matchRow( int index, Map<String, Value> data )
	{
		//Nach Datum, Employee und WT Presence suchen
		Value employee = getEmployee( data.get( "PersonalNumber" ));
		// getEmployee returns a Value even when it resolved nothing; rows whose link is missing
		// are never passed to add.
		if (J.notNull( employee )) 
		{
 			//Presence auf "Anwesend" setzen
			data.put( "Employee", employee );
			data.put( "Presence", new Value( WorkingTimeType.PRESENT.toString( )));
			
			
 			Map<String, Value> keys = new LinkedHashMap<String, Value>( );
			keys.put( "Date", data.get( "Date" ) );
			keys.put( "Employee", employee );
			keys.put( "Presence", data.get( "Presence" ) );
			
			
			Document document = getDocument( keys );
			add( index, "PersonalNumber", document, keys );

		}

	} // matchRow()


	private Document getDocument( Map<String, Value> keys )
	{
		Query q = Query.create( false, "WorkingTime" );
		
		for (String field : keys.keySet() )
		{
			Value key = keys.get( field );
			// Keys come from a LinkedHashMap, so the conditions are added in the order Date,
			// Employee, Presence.
			q.add( Query.exp( field, "=", key ) );
		}
		return doQuery(q);
	}


	private Value getEmployee( Value value )
	{
		DocumentLink link = null;

		if( !J.isNull( value ) )
		{
			link = pnCache.get( value );

			// Noch nicht im Cache...
			if( link == null )
			{
				Query q = Query.create( "Employee" );
				q.add( "PersonalNumber", "=", value );
				CollectionDocument employees = application.perform( q );

				// Wenn einer gefunden wurde, diesen verwenden und cachen
				if( employees.getDocumentCount( ) == 1 )
				{
					link = employees.getDocumentLink( 0 );
					pnCache.put( value, link );
				}
				else
				{
					importer.getLogger().error( "Employee with personal number " + value + " not found." );
				}
			}
		}

		return new Value( link );
	}


} // ZeusTimesMatcher
