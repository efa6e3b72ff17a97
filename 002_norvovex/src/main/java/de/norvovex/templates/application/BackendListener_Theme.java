/*
 * Validates a Theme document. It runs the standard DocumentValidator, then adds the theme's
 * Percentage to the Percentage of every other theme in the linked project's Themes. A sum above
 * 100 marks Percentage invalid. validityChecking passes its validity through checkPercentage,
 * stores the result, and accepts the change only when there is no validity or its level is 0. The
 * update and insert hooks do nothing.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Listener for Theme.xml.
 * You can add your code like this:
 * 
 * <pre>
 * public class BackendListener_Theme extends DefaultTemplateActionListener
 * {
 * 
 * 	-- code --
 * 
 * }
 * </pre>
 */
public class BackendListener_Theme extends DefaultTemplateActionListener
{
	
	public void beforeUpdate( ActionEvent actionEvent, Document document )
	{
		
		
	}
	
	public void beforeInsert( ActionEvent actionEvent, Document document )
	{
		
	}
	
	@Override
	public boolean validityChecking( ActionEvent actionEvent, Document document )
	{
		Application application = document.getApplication();		
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		// Clears the validity stored on the theme before it is rebuilt from the validator's
		// result.
		document.setValidity( null );

		if ( validity == null )
		{
			validity = document.getValidity();
		}
		else
		{
			validity.add( document.getValidity() );
		}
		
		try
		{
			// Without a non-null Project link the percentage rule is skipped, and only the
			// validator's result decides.
			if ( document.hasValue( "Project" ) && !document.getValue( "Project" ).isNull() )
			{
				DocumentLink projectLink = document.documentLinkValue( "Project" );
				Document project = application.getDocument( projectLink );
				validity = checkPercentage( project, document, "Themes", application, validity );				
			}
		} catch ( AccessException ex )
		{
			application.log( ex );
		} catch ( DatastoreException ex )
		{
			application.log( ex );
		}
		
		if ( validity != null )
		{
			document.setValidity( validity );
			// Level 0 means the stored validity still accepts the change; any other level returns
			// false.
			if( validity.getValidity() == 0 )
			{
				return true;
			}
			else
			{
				return false;	
			}

		}
		else
		{
			return true;
		}
		
	}
	
	
	/**
	 * Adds the theme's current Percentage to that of each other entry in the project's fieldName
	 * collection; equalKeys keeps the theme's own stored copy out of the sum. Example: this 60 and
	 * another 45 give 105, so Percentage is invalidated. On a load or access failure the error is
	 * logged and the validity collected so far is returned.
	 */
	private DocumentValidity checkPercentage ( Document project, Document theme, String fieldName, Application application, DocumentValidity validity )
	{
		ValueList collField = project.collectionValue( fieldName ); 
		try
		{
			Value percSumInit = theme.getValue( "Percentage" );
			float percSum = 0.00f;
			if ( !percSumInit.isNull() )
			{
				percSum = new Float( percSumInit.floatValue() );
			}
			for( Iterator collIterator = collField.iterator(); collIterator.hasNext(); )
			{
				DocumentLink docLink = ((Value) collIterator.next()).documentLinkValue();
				Document doc = application.getDocument( docLink );
				
				// Entries lacking a Percentage field contribute nothing.
				if( !doc.equalKeys( theme ) && doc.hasValue( "Percentage" ) )
				{
					Value percSingleVal = doc.getValue( "Percentage" );
					
					if( percSingleVal != null )
					{						
						percSum += new Float( percSingleVal.floatValue() );
					}
				}
			}
			// A sum of exactly 100 is allowed; only values above it fail.
			if ( percSum>100d )
			{
				if ( validity==null )
				{
					validity = new DocumentValidity( theme, (byte) 2, null );
				}
				else
				{
					validity.add( theme.getValidity() );
				}
				validity.invalidateField( "Percentage", (byte) 2, "Sum of percentages must not exceed 100.00 %" );
			}
		} catch ( AccessException ex )
		{
			application.log( ex );
		} catch ( DatastoreException ex )
		{
			application.log( ex );
		}
		return validity;
	}
	
}
