/*
 * Wraps one presence name as an access control key under the time tracker TT_PRESENCE branch,
 * captioned from the Action locale group.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class TTPresenceKey extends SimpleKey implements TimeTrackerAcl {

    public TTPresenceKey(String actionName) {
        super(TT_PRESENCE, actionName, new LocalizedString("Action", actionName));
    }

}
