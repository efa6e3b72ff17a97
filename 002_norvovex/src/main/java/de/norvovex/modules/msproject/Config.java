package de.norvovex.modules.msproject;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

/**
 * Wraps the MS Project configuration document and maps resource names between MS Project and V2
 * using the "Name=Value" entries of the two translation tables.
 */
public class Config
{

	/**
	 * Constructor.
	 * 
	 * @param configDocument
	 *            Configuration store
	 */
	public Config( Document configDocument )
	{
		this.s_configDocument = configDocument;
		application = configDocument.getApplication();
		projectile = application.getComponentOfType( Projectile.class );

		// Ensures each translation table holds a "*=X" entry. The entry is appended to the
		// document's own value list and is not saved here.
		ValueList values = configDocument.collectionValue( "EmployeeTranslationTable" );

		// Search for the wildcard *=X
		String wildcardValue = null;
		for( int i = 0; i < values.size(); i++ )
		{
			String value = values.get( i ).stringValue();

			if( value.startsWith( "*=" ) )
			{
				wildcardValue = value.substring( 2 );
				break;
			}
		}

		// If the wildcard has not been found, add the current user's employee
		if( wildcardValue == null )
		{
			// Only the first "*=" entry counts. When none exists, the current user's employee
			// becomes the fallback, so unknown MS Project employees map to whoever runs the
			// import.
			values.add( Value
					.create( "*=" + projectile.getUser().stringValue( "Employee" ) ) );
		}

		values = configDocument.collectionValue( "OccupationTranslationTable" );

		// Search for the wildcard *=X
		wildcardValue = null;
		for( int i = 0; i < values.size(); i++ )
		{
			String value = values.get( i ).stringValue();

			if( value.startsWith( "*=" ) )
			{
				wildcardValue = value.substring( 2 );
				break;
			}
		}

		// If the wildcard has not been found, add the default occupation
		if( wildcardValue == null )
		{
			// Fallback for unknown occupations is the default occupation's "Occupation" value.
			values.add( Value.create( "*="
					+ projectile.getDefaultOccupation().getDocument().stringValue( "Occupation" ) ) );
		}
	}



	/**
	 * Translates the name of an employee or occupation as it appears in MS Project to a V2
	 * employee/occupation name.
	 * 
	 * @param name
	 *            The MS Project name of an employee or occupation
	 * @param isEmployee
	 *            If true, its meant to be an employee.
	 * @return The name as it exists in V2
	 */
	public String ressource2internal( String name, boolean isEmployee )
	{
		String result = null;
		String wildcardValue = null;
		ValueList valueList = null;

		if( isEmployee )
			valueList = s_configDocument.collectionValue( "EmployeeTranslationTable" );
		else
			valueList = s_configDocument.collectionValue( "OccupationTranslationTable" );

		for( int i = 0; i < valueList.size(); i++ )
		{
			String value = valueList.get( i ).stringValue();

			// Prefix match on "name=", so the name "A" matches "A=B" but not "AB=C". An entry
			// whose key is the name itself wins over any wildcard, even one listed earlier.
			if( value.startsWith( name + "=" ) )
			{
				// If the name is found in the table, pick the value
				result = value.substring( value.indexOf( '=' ) + 1 );
				break;
			}

			// Keep the wildcard, in case we don't find a matching name.
			if( value.startsWith( "*=" ) )
				wildcardValue = value.substring( 2 );
		}

		// Employee/Occupation not found?
		if( result == null )
		{
			// Check if the name represents an already existing employee or
			// occupation
			if( exists( name, isEmployee ) )
				result = name; // Yes - use this original name
			else
			{
				// No - use the wildcard value
				if( wildcardValue != null )
					result = wildcardValue;
				else
					result = name; // No wildcard in the table? Then take the
									// original name.
			}
		}

		return result;
	}

	/**
	 * Tranlates a employee/occupation name in V2 to the way it appears in MS Project.
	 * 
	 * @param name
	 *            The employee/occupation name as it appears in V2
	 * @param isEmployee
	 *            If true, we're talking about names of employees.
	 * @return The name to use in MS Project
	 */
	public String internal2ressource( String name, boolean isEmployee )
	{
		String result = null;
		String wildcardValue = null;
		ValueList valueList = null;

		if( isEmployee )
			valueList = s_configDocument.collectionValue( "EmployeeTranslationTable" );
		else
			valueList = s_configDocument.collectionValue( "OccupationTranslationTable" );

		for( int i = 0; i < valueList.size(); i++ )
		{
			String value = valueList.get( i ).stringValue();

			// Reverse lookup matches on the value side. The first non-"*=" entry ending in "=name"
			// returns its key, so with "X=Emp" and "Y=Emp" the result is "X".
			if( value.endsWith( "=" + name ) && !value.startsWith( "*=" ) )
			{
				result = value.substring( 0, value.indexOf( '=' ) );
				break;
			}

			// Only entries ending in "=*" serve as the reverse fallback. The "*=X" entries added
			// by the constructor do not end that way, so they never act as one here.
			if( value.endsWith( "=*" ) )
			{
				// Keep the wildcard
				wildcardValue = value.substring( 0, value.length() - 2 );
			}
		}

		if( result == null )
		{
			// Name not found in table - use wildcard if it exists
			if( wildcardValue != null )
				result = wildcardValue;
			else
				result = name;
		}

		return result;
	}

	/**
	 * Returns the language to be used with this configuration.<br>
	 * This may differ from the language the user has configured.
	 * 
	 * @return The configured language, or null if none is set
	 */
	public String getLanguage()
	{
		String result = null;

		result = s_configDocument.stringValue( "MSProject_Language" );
		return result;
	}

	/**
	 * Returns the char that shall be used to seperate multiple resources associated to a task or
	 * project.
	 * 
	 * @return ";" by default
	 */
	public String getMultiValueSeparator()
	{
		String result = null;

		result = s_configDocument.stringValue( "MSProject_MultiValueSeparator" );
		// A blank or whitespace-only setting falls back to ";".
		if( result == null || result.trim().length() == 0 )
			result = ";";

		return result;
	}

	public Document getDocument()
	{
		return s_configDocument;
	}



	/**
	 * Returns true, if the specified tag is an occupation or employee in the database.
	 * 
	 * @param name
	 *            Name of the employee/occupation
	 * @param isEmployee
	 *            True if employee, false if occupation
	 * @return True if exists
	 */
	private boolean exists( String name, boolean isEmployee )
	{
		boolean result = false;

		DocumentLink link;

		if( isEmployee )
			link = new DocumentLink( "Default",
					"Employee", Value.create( name ) );
		else
			link = new DocumentLink( "Default",
					"Occupation", Value.create( name ) );

		// Access control is switched off, so existence is checked regardless of the current user's
		// rights.
		link.setAccessControl( false );

		try
		{
			application.getDocument( link );
			result = true;
		}
		catch( AccessException e )
		{
		}
		catch( DataNotFoundException e )
		{
		}

		return result;
	}

	/** Controls the export strategy (employees or processes) **/
	public boolean useProcesses()
	{
		// The first call stores false and saves the document, so later calls find the value. If
		// saving fails, the exception is swallowed and booleanValue is still read.
		if( !s_configDocument.hasValue( "UseProcesses" ) )
		{
			try
			{
				// create the property, for the next time if does not exists
				s_configDocument.addValue( "UseProcesses", new Value( false ), false );
				s_configDocument.save( true );
			}
			catch( Exception ex )
			{
			}
		}

		return s_configDocument.booleanValue( "UseProcesses" );
	}



	// **********************************************************************************************

	private Document s_configDocument;
	private Application application;
	private Projectile projectile;
}
