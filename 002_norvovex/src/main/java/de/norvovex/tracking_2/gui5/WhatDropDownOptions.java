/*
 * Supplies drop-down options for the "What" field, captioning each option by looking up its string
 * value in the map that ttView.getSelection() returned when this object was built.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.View;

import java.util.Map;

public class WhatDropDownOptions extends DefaultDropDownOptions 
{
	private Map<String, String> map;
	
	public WhatDropDownOptions( View view, Gui5TimeTrackerView ttView ) 
	{
		super( view, "What" );
		this.map = ttView.getSelection();		
	}
	
    @Override
    public String getCaption(Value object) 
    {
    	return this.map.get(object.stringValue()); 
    }
}
