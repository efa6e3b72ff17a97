// Stand-in for the platform's stored application event (host program not in this repository).
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.timedaction.ApplicationEvent;

/**
 * An application event kept as a document; plugins match it by its event name.
 */
public interface ApplicationEventDocument extends ApplicationEvent {
}
