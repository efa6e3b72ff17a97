/*
 * Validates a Solution document. It first runs the standard DocumentValidator, then checks that
 * its Percent plus the Percent of every other solution in the linked project stays at or below
 * 100. If the sum would exceed 100, Percent is lowered to the remaining share and the field is
 * marked invalid. Any resulting validity is stored on the document and makes validityChecking
 * return false.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * Listener for Solution.xml.
 * You can add your code like this:
 * 
 * <pre>
 * public class BackendListener_Solution extends DefaultTemplateActionListener
 * {
 * 
 * 	-- code --
 * 
 * }
 * </pre>
 */
public class BackendListener_Solution extends DefaultTemplateActionListener
{
	
	// Can overwritten with valid DocumentValidity-Object when invalid
	private boolean acceptChange( Document document )
	{
		DocumentValidity validity = null;
		if ( validity != null )
		{
			document.setValidity( validity );
			return false;
		}
		else
		{
			return true;
		}
	}
	
	@Override
	public boolean validityChecking( ActionEvent actionEvent, 
										Document document )
	{
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		
		Application application = document.getApplication();
		
		acceptChange( document );
		
		// A null validator result falls back to the validity the document already carries;
		// otherwise that existing validity is merged into the result.
		if ( validity==null )
		{
			validity = document.getValidity();
		}
		else
		{
			validity.add( document.getValidity() );
		}
		
		double percent = 0d;
		try
		{
			Document project = null;
			
			if ( document.getValue( "Project" )!=null )
			{
				project = application.getDocument(  document.documentLinkValue( "Project" )  );
			}
			
			if ( project!=null )
			{
				ValueList solutions = project.collectionValue( "Solutions" );
				
				for ( Value solution : solutions )
				{
					Document solutionDoc = application.getDocument( solution.documentLinkValue() );
					
					// The solution being validated is skipped by Id, so its stored Percent is not
					// counted next to the current value added below.
					if ( !solutionDoc.getValue( "Id" ).equals( document.getValue( "Id" ) ) )
					{
						percent += solutionDoc.doubleValue( "Percent" );
					}
				}
			}
		} catch ( DataNotFoundException e )
		{
			// Load or access failures are logged, and the check continues with whatever was summed
			// so far.
			application.log( e );
		} catch ( AccessException e )
		{
			application.log( e );
		}
		
		percent += document.doubleValue( "Percent" );
		
		if ( percent>100d )
		{
			LocalizedString message = new LocalizedString( "Error", "Sum of percentages exceeds 100%" );
			
			// Example: other solutions total 70 and this one asks for 50, so percent is 120 and
			// Percent is reset to 100 - 70 = 30.
			document.setValue( "Percent", 100d - (percent - document.doubleValue("Percent")) );
			
			if ( validity==null )
			{
				validity = new DocumentValidity( document, (byte) 2, null );
			}
			else
			{
				validity.add( document.getValidity() );
			}
			validity.invalidateField( "Percent", (byte) 2, message );
		}
		
		// Any non-null validity makes this return false, whatever it contains.
		if ( validity!=null )
		{
			document.setValidity( validity );
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
}
