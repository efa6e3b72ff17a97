package com.cyteto.excomm.service;

import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.misc.ITraceListener;

/**
 * Writes the EWS trace of a service to the log (level FINE), when tracing is enabled on it.
 */
public class TraceListener implements ITraceListener {

	private static final Logger LOG = Logger.getLogger("com.cyteto.excomm.ews");


	@Override
	public void trace( String traceType, String traceMessage ) {
		// At FINE, the trace stays hidden at the default INFO level. It can be turned on through
		// its own logger, apart from the main one.
		LOG.log(Level.FINE, traceType + ": " + traceMessage);
	}

}
