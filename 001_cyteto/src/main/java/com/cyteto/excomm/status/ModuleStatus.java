package com.cyteto.excomm.status;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one sync module as found by its last connection test, with the messages it gave.
 */
public class ModuleStatus {

	private String module;
	private ExchangeStatus exchange = ExchangeStatus.UNKNOWN;
	private List<String> messages = new ArrayList<String>();


	public ModuleStatus( String module ) {
		this.module = module;
	}


	public String getModule() {
		return module;
	}


	public ExchangeStatus getExchange() {
		return exchange;
	}


	public void setExchange( ExchangeStatus exchange ) {
		this.exchange = exchange;
	}


	/**
	 * The live list, not a copy; callers add messages to it.
	 */
	public List<String> getMessages() {
		return messages;
	}


	@Override
	public String toString() {
		// Gives e.g. "m1: Exchange OK", with the messages appended when there are any.
		return module + ": Exchange " + exchange + ( messages.isEmpty() ? "" : " " + messages );
	}

}
