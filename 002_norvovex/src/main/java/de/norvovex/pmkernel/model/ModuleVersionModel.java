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
     * Versions without a date sort last, and dated versions sort ascending. The method never
     * returns 0, even for equal dates or for two undated versions, so a sorted set keeps all such
     * versions as distinct elements.
     */
    public int compareTo( Object o ) {
        ModuleVersion other = (ModuleVersion) o;
        Date          thisD = getVersionDate();
        Date          otherD = other.getVersionDate();
        if ( thisD == null ) {
            return 1;
        } else if ( otherD == null ) {
            return -1;
        }
        return ( thisD.after( otherD ) ? 1 : -1 );
    }
}
