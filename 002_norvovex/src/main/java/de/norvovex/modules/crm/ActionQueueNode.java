/*
 * A navigation entry for the CRM action queue that is both the tree node and its own action. Key,
 * access control key, caption and name all come from the CRM action queue definitions; it has no
 * children, group or colour. Performing it opens a newly built action queue view each time.
 */
package de.norvovex.modules.crm;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.area.crm.CrmArea;

import java.awt.Color;
import java.util.Collection;

public class ActionQueueNode implements BuildNode, Action {

    @Override
    public BuildKey getKey() {
        return CrmArea.CRM_ACTION_QUEUE_KEY;
    }

    @Override
    public AccessControlKey getAccessControlKey() {
        return ProjectileAcl.CRM_ACTION_QUEUE;
    }

    /**
     * The node serves as its own action, so perform below is the action's behaviour.
     */
    @Override
    public Action getAction() {
        return this;
    }

    @Override
    public Color getBackgroundColor() {
        return null;
    }

    @Override
    public LocalizeableObject getCaption() {
        return ProjectileAcl.CRM_ACTION_QUEUE.getDescription();
    }

    /**
     * A leaf: no child lookup, null children and hasChildren false.
     */
    @Override
    public Browseable getChild(String name) {
        return null;
    }

    @Override
    public Collection<Browseable> getChildren() {
        return null;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public boolean getHighlight() {
        return false;
    }

    @Override
    public String getIcon() {
        return "table_edit";
    }

    @Override
    public String getName() {
        return ProjectileAcl.CRM_ACTION_QUEUE.getName();
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public boolean isNewLine() {
        return false;
    }

    @Override
    public boolean isSeparator() {
        return false;
    }

    /**
     * A new ActionQueue is constructed per call, so layouts and the default query are reloaded
     * every time the entry is used.
     */
    @Override
    public void perform(Application application) {
        application.show( new ActionQueue( application ).getView() );
    }

    /**
     * The ajax and confirm-on-frontend flags are only stored and returned here; ajax starts false,
     * as does confirmOnFrontend by Java default.
     */
    private boolean ajax = false;

    @Override
    public boolean getAjax() {
        return ajax;
    }

    @Override
    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

    private boolean confirmOnFrontend;
    @Override
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    @Override
    public void setConfirmOnFrontend(boolean confirmOnFrontend) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
