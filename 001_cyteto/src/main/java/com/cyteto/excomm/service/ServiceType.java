/*
 * Names two kinds of sync service: calendar and customer.
 */
package com.cyteto.excomm.service;

public enum ServiceType {
	
	Calendar,
	Customer
	

}
