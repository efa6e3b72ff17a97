/*
 * Quartz cron job that runs the contact import: each trigger builds a new ComponentApplication,
 * looks up its CustomerImport component and runs executeImport, rethrowing any ImportException as
 * a JobExecutionException so the scheduler records the failure.
 */
package de.norvovex.modules.customerImport;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.document.importProcessor.ImportException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CustomerImportDaemon extends AbstractCronJob 
{
	
	/**
	 * Constructor.
	 */
	public CustomerImportDaemon() 
	{
		super();
	}
	
	
	/**
	 * Execute importer
	 */
	@Override
	protected void executeImpl(JobExecutionContext context)	throws JobExecutionException 
	{
		ComponentApplication application = new ComponentApplication("0");
		CustomerImport customerImport = application.getComponentOfType(CustomerImport.class);
		try 
		{
			customerImport.executeImport();
		} catch (ImportException e) 
		{
			throw new JobExecutionException(e);
		}
	}
	
	
}
