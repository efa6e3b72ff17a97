package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;

import java.util.List;

/**
 * The extended form of {@link EnterTravelDataView} for the gui4 client (module setting
 * ExtendView): each row also takes the travel type, chosen from the TravelType collection.
 */
public class EnterTravelDataView2
extends EnterTravelDataView
{
	public EnterTravelDataView2(Application application, boolean singleEmployee)
	{
		super(application, singleEmployee);
	}

	protected List<String> getTextFields()
	{
		// The base method builds a new list on each call, so the added field does not pile up
		// across calls.
		List<String> fields = super.getTextFields();
		fields.add("TravelType");
		return fields;
	}

	protected void setTextFieldProperties(String field, int i)
	{
		if (field.equals("TravelType"))
		{
			// Only TravelType gets a collection; Destination and Purpose keep the defaults.
			document.setProperty("TravelType_" + i, "Collection", new Value("TravelType"));
		}
	}
}
