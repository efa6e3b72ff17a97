// Stand-in for the platform's calendar sharing backend registry com.cyteto.v20.collab.BackendManager
// (the platform's CalDAV server is not available here); the product hands its implementation in.
package com.cyteto.v20.collab;

/**
 * Hands out the calendar backend of a user of a client.
 */
public interface BackendManager {

   CalendarBackend getCalendarBackend( String clientId, int userId );

}
