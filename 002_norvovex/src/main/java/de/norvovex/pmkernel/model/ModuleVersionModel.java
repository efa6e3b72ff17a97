package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.data.ModuleVersionData;

import java.util.Date;

public abstract class ModuleVersionModel extends ModuleVersionData implements Container, Comparable {

    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }

    public boolean isCurrentTargetVersion() {
        return false;
    }

    public ModuleVersion nextVersion() {
        return null;
    }

    /**
     * Versions without a date sort last, and dated versions sort ascending. Equal dates and two
     * undated versions are ordered by their entity address, so a sorted set keeps distinct such
     * versions apart and lets equal ones collapse.
     */
    public int compareTo( Object o ) {
        if ( o == this ) {
            return 0;
        }
        ModuleVersion other = (ModuleVersion) o;
        Date          thisD = getVersionDate();
        Date          otherD = other.getVersionDate();
        if ( thisD == null && otherD == null ) {
            return compareAddress( o );
        } else if ( thisD == null ) {
            return 1;
        } else if ( otherD == null ) {
            return -1;
        } else if ( thisD.getTime() == otherD.getTime() ) {
            return compareAddress( o );
        }
        return ( thisD.after( otherD ) ? 1 : -1 );
    }

    private int compareAddress( Object o ) {
        return getEntityAddress().format().compareTo( ( (ModuleVersion) o ).getEntityAddress().format() );
    }
}
