package com.cyteto.excomm.status;

/**
 * Whether the Exchange server of a module could be reached at the last check.
 */
public enum ExchangeStatus {
	/**
	 * UNKNOWN holds until the first test. Only OK lets a module's accounts be queued.
	 */
	UNKNOWN,
	OK,
	NO_CONNECTION
}
