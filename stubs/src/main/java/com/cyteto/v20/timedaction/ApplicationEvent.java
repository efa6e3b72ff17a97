// Stand-in for the platform's application event (host program not in this repository).
package com.cyteto.v20.timedaction;

/**
 * Something that happened in the application, run at once by the plugin of the event's name.
 */
public interface ApplicationEvent extends PlannedAction {

   public String getEvent();

}
