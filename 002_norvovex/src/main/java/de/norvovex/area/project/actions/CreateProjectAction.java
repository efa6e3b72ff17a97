/*
 * Offers project creation both as an action and as a leaf menu entry. click and perform take the
 * same path: a ProjectCreationViewStarter is initialised with the application and then started.
 * Enabled and visible state come from the application's ACL under this action's access control
 * key, and the entry's name is that key's name. The tree methods describe a node with no children.
 */
package de.norvovex.area.project.actions;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import de.norvovex.intro.access.ClassicIntroAccessManager;
import de.norvovex.projectCreation.ProjectCreationViewStarter;

import java.util.Iterator;

public class CreateProjectAction 
extends AbstractAction
implements MenuEntry, ApplicationComponent {
	
	/**
	 * Kept from construction so that click, getEnabled and getVisible, which receive no
	 * application, can reach it.
	 */
	private Application application;
	private MenuEntry parent;
	public CreateProjectAction(Application application) {
		super("createProject", null, new LocalizedString("Application", "New Project"), ClassicIntroAccessManager.SHOW_NEW_PROJECT);
		this.application = application;
	}
	
	public void perform(Application application) {
		try {
			// init runs before perform so that the starter has the application, and perform is
			// given null here.
			ProjectCreationViewStarter starter = new ProjectCreationViewStarter();
			starter.init(application);
			starter.perform(null);
		} catch (Exception ex) {
			// The error is both logged and shown, so a failed start is not silently lost.
			application.log(ex);
			application.show(ex);
		}
	}
	
	
	public void click() {
		perform(application);
	}
	
	@Override
	public boolean getBold() {
		return false;
	}
	@Override
	public boolean getChildrenResolved() {
		return true;
	}
	@Override
	public String getDisabledImage() {
		return "famfamfam/book_add.png";
	}
	
	@Override
	public boolean getEnabled() {		
		// Asks the ACL about this action's access control key, passing true as the second
		// argument; getVisible does the same with visibleOrNull.
		return application.getAcl().enabledOrNull(getAccessControlKey(), true);
			
	}
	@Override
	public boolean getExpandable() {
		return false;
	}
	@Override
	public boolean getExpanded() {
		
		return false;
	}
	@Override
	public String getImage() {
		return "famfamfam/book_add.png";
	}
	@Override
	public MenuEntryRenderer getRenderer() {
		return null;
	}
	@Override
	public Scroller getScroller() {
		return null;
	}
	@Override
	public String getSecondaryImage() {
		return null;
	}
	@Override
	public boolean getSelectable() {
		return false;
	}
	@Override
	public boolean getSelected() {
		return false;
	}
	@Override
	public boolean getVisible() {
		
		return application.getAcl().visibleOrNull(getAccessControlKey(), true);

	}
	@Override
	public boolean hasAction() {
		return true;
	}
	@Override
	public void setExpanded(boolean expanded) {

	}
	@Override
	public void setSelected(boolean selected) {
	
	}
	@Override
	public void add(TreeNode child) {
		
	}
	@Override
	public TreeNode find(String name) {
		return null;
	}
	
	public String getName() {
		return getAccessControlKey().getName();

	}
		
	
	
	/**
	 * As a leaf, the entry reports size 0, a null iterator and a null find result, and add ignores
	 * children.
	 */
	@Override
	public boolean isLeaf() {
		return true;
	}
	@Override
	public Iterator<TreeNode> iterator() {
		return null;
	}
	@Override
	public int size() {
		return 0;
	}
	/**
	 * parent stays null until setParent is called by whatever places the entry in a menu.
	 */
	@Override
	public MenuEntry getParent() {
		return parent;
	}
	@Override
	public void setParent(MenuEntry parent) {
		this.parent = parent;
	}
	@Override
	public boolean hasSecondaryAction() {
		return false;
	}
	@Override
	public void clickSecondary() {
		
	}
	
	
	

}
