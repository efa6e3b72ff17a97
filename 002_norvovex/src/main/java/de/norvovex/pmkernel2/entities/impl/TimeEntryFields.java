/*
 * Gathers the field-name strings under which a time entry's values are stored; they match the
 * literals used in TimeEntryImpl.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface TimeEntryFields
{
    String FIELD_ENTRY_ID = "EntryId";
    String FIELD_CONTACT = "Contact";
    String FIELD_DATE = "Date";
    String FIELD_DATE_END = "DateEnd";
    String FIELD_USERS = "Users";
    String FIELD_NAME = "Name";
    String FIELD_CATEGORY = "Category";
    String FIELD_TEXT1 = "Text1";
    String FIELD_TEXT2 = "Text2";
    String FIELD_TEXT3 = "Text3";
    String FIELD_DOCUMENTS = "Documents";
}
