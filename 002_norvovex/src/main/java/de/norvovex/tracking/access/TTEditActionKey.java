/*
 * Wraps one editable field name as an access control key under the time tracker EDIT_ACTIONS
 * branch, captioned from the Document locale group.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class TTEditActionKey extends
        SimpleKey implements TimeTrackerAcl {

    public TTEditActionKey(String field) {
        super(EDIT_ACTIONS, field, new LocalizedString("Document", field));
    }

}
