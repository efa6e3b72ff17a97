/*
 * Builds an EWS ExchangeService from an ExchangeConfig and hands out that same instance until the
 * configured keepalive has passed, then builds a fresh one on the next call. The age check is
 * lazy, done inside getService on each call, so no timer or thread is involved.
 * createExchangeService sets the version, web credentials, URL and a trace listener on each new
 * service.
 */
package com.cyteto.excomm.service;

import com.cyteto.excomm.config.ExchangeConfig;

import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

/**
 * Creates an ExchangeService and keeps it. 
 * The ExchangeService is re-created after a period of time.
 *
 */
public class ExchangeServiceFactory {

	
	private ExchangeConfig config;
	private long created = 0l;
	private ExchangeService service;
	private long keepalive;
	
	
	public ExchangeServiceFactory( ExchangeConfig config ) {
		this.config = config;
		this.keepalive = config.getKeepalive();
	}


	public ExchangeService getService() {
		long now = System.currentTimeMillis();
		// keepalive is compared against a millisecond difference: with keepalive 60000, a call 60
		// seconds or more after creation builds a new service.
		if (service == null || now - created >= keepalive) {
			service = createExchangeService();
			created = now;
		}
		return service;
	}
	
	
	private ExchangeService createExchangeService() {
		// Used when the config names no version; a named version must match an ExchangeVersion
		// constant exactly, or valueOf fails and the error is rethrown unchecked.
		ExchangeVersion version = ExchangeVersion.Exchange2010_SP2;
		if (config.getVersion() != null) {
			try {
				version = ExchangeVersion.valueOf(config.getVersion());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		ExchangeService exchangeServer = new ExchangeService(version);
		ExchangeCredentials credentials = new WebCredentials(config.getUser(), config.getPassword());
		exchangeServer.setCredentials(credentials);
		try {
			// A malformed URL surfaces as an unchecked exception from getService.
			exchangeServer.setUrl(new URI(config.getUrl()));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} 
		
		exchangeServer.setTraceListener(new TraceListener());
		
        return exchangeServer;
	}	
	

}
