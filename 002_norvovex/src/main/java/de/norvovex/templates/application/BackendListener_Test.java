/*
 * Sets TestEvaluation before each insert and update from whether ActualValue lies between
 * TestValue minus ToleranceMinus and TestValue plus TolerancePlus. It also refuses to delete tests
 * flagged Standard.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class BackendListener_Test extends DefaultTemplateActionListener {

	public void beforeInsert(ActionEvent actionEvent, Document document) throws Exception {

		setTestEvaluation( document );
	}

	public void beforeDelete(ActionEvent actionEvent, Document document) throws Exception {

		if( document.hasValue( "Standard" ) && (document.booleanValue( "Standard" ) == true ) )
		{
			// Throwing here stops the delete; tests without a Standard field, or with Standard
			// false, can be deleted.
			throw new ApplicationException( new LocalizedString( "Error", "Standard tests must not be deleted" ) );
		}
	}

	public void beforeUpdate(ActionEvent actionEvent, Document document) throws Exception {

		setTestEvaluation( document );
	}
	
	private void setTestEvaluation( Document document )
	{
		double testValue = document.doubleValue( "TestValue" );
		double tolerancePlus = document.doubleValue( "TolerancePlus" );
		double toleranceMinus = document.doubleValue( "ToleranceMinus" );
		double actualValue = document.doubleValue( "ActualValue" );
		
		String testEvaluation;
		
		// Both bounds are inclusive. Example: TestValue 10, TolerancePlus 0.5 and ToleranceMinus
		// 0.2 accept 9.8 to 10.5, so an ActualValue of 10.6 gives NOT OK.
		if( (actualValue >= (testValue - toleranceMinus)) &&
			(actualValue <= (testValue + tolerancePlus) ) )
		{
			testEvaluation = "OK";
		}
		else
		{
			testEvaluation = "NOT OK";
		}
		
		document.setValue( "TestEvaluation", testEvaluation );
	}
}
