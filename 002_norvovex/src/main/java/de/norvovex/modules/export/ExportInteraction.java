package de.norvovex.modules.export;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;

public class ExportInteraction implements ExportConstants
{
	
	private Document source;	
	private Document target;	
		
	private byte event;
	/**
	 * True marks an export, false an import.
	 */
	private boolean export; // false = import
	
	/**
	 * Gateways stay on ACTION_CONTINUE unless a handler changes the result.
	 */
	private byte result = ExportConstants.ACTION_CONTINUE;
	
	private ArrayList<LocalizeableObject> reasons = new ArrayList<LocalizeableObject> ();
	
	private ExportContext context;
	
	
	
	/**
	 * Konstruktor
	 */
	public ExportInteraction (byte event, Document source, Document target, boolean export,
			ExportContext context)
	{
		setEvent (event);
		setSource (source);
		setTarget (target);
		setExport (export);
		setContext (context);
	}

	
	public ExportInteraction (byte event, Document source, Document target, boolean export)
	{
		// No export context is attached; getContext returns null.
		this (event, source, target, export, null);
	}



	public Document getTarget ()
	{
		return target;
	}

	private void setTarget (Document target)
	{
		this.target = target;
	}



	public Document getSource ()
	{
		return source;
	}

	private void setSource (Document source)
	{
		this.source = source;
	}



	public byte getEvent ()
	{
		return event;
	}

	private void setEvent (byte event)
	{
		this.event = event;
	}

	public boolean getExport ()
	{
		return export;
	}

	private void setExport (boolean export)
	{
		this.export = export;
	}


	/**
	 * the result of the interaction
	 * possible values: ExportInteraction.ACTION_CONTINUE
	 * 									ExportInteraction.ACTION_CANCEL
	 * 									ExportInteraction.ACTION_SKIP
	 */
	public byte getResult ()
	{
		return result;
	}


	/**
	 * sets the result of the interaction
	 * possible values: ExportInteraction.ACTION_CONTINUE
	 * 									ExportInteraction.ACTION_CANCEL
	 * 									ExportInteraction.ACTION_SKIP
	 */
	public void setResult (byte result)
	{
		this.result = result;
	}


	
	/**
	 * set an error message if an error occured during the interaction
	 */
	public void setResultReason (String reason)
	{
		// Adds to the list, so repeated calls accumulate reasons rather than replacing them; the
		// resource name is Export, not ExportModule.
		this.reasons.add (new LocalizedString ("Export", reason));
	}
	
	/**
	 * set an error message if an error occured during the interaction
	 */
	public void addResultReason (LocalizedString reason)
	{
		this.reasons.add (reason);
	}
	
	
	/**
	 * get the reasons for the result, e.g. *why* the action was canceled 
	 * @return the list of reasons
	 */
	public List<LocalizeableObject> getResultReasons ()
	{
		// Returns the live list, so callers can modify the stored reasons.
		return this.reasons;
	}
	
	
	public void setContext (ExportContext context)
	{
		this.context = context;
	}
	
	
	public ExportContext getContext ()
	{
		return this.context;
	}
}
