/*
 * Names three item kinds: calendar entries, companies and persons.
 */
package com.cyteto.excomm;

public enum ItemType {
	CalendarEntry,
	Company,
	Person
}
