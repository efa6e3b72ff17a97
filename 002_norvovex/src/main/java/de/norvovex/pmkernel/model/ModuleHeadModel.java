/*
 * Navigates a module tree and its versions: it collects a module together with all its submodules,
 * and picks the current released and developer versions from the version set. Both version lookups
 * walk the set in its own order and stop at the first version without a release date, which
 * divides released versions from the developer one.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.data.ModuleHeadData;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public abstract class ModuleHeadModel extends ModuleHeadData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * Adds in pre-order, this module first and then each submodule's subtree in list order,
     * appending to the caller's list.
     */
    public void findSubModulesDeep( List list ) {
        list.add( this );

        EntityList subs = getSubModules();
        for ( int i = 0; i < subs.size(); ++ i ) {
            ModuleHead sub = (ModuleHead) subs.getEntity( i );
            sub.findSubModulesDeep( list );
        }
    }

    /**
     * Returns the last version before the first one lacking a release date; with released,
     * released, unreleased it returns the second, and it returns null when the set is empty or
     * starts with an unreleased version.
     */
    public ModuleVersion findCurrentReleaseVersion() {
        SortedSet allVersions = getVersions();
        Iterator i = allVersions.iterator();
        ModuleVersion r = null;
        while ( i.hasNext() ) {
            ModuleVersion v = (ModuleVersion) i.next();
            if ( v.getReleaseDate() == null ) {
                break;
            }
            r = v;
        }

        return r;
    }

    /**
     * Returns the first version without a release date, or null when every version has one.
     */
    public ModuleVersion findCurrentDeveloperVersion() {
        SortedSet allVersions = getVersions();
        Iterator i = allVersions.iterator();
        while ( i.hasNext() ) {
            ModuleVersion v = (ModuleVersion) i.next();
            if ( v.getReleaseDate() == null ) {
                return v;
            }
        }

        return null;
    }
}
