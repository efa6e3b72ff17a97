package de.norvovex.projectCreation;

import com.cyteto.v20.document.Document;

import de.norvovex.projectile.Projectile;

/**
 * Abstract Super Class for document objects of <code>ProjectCreator</code>
 *
 */
public abstract class BobLet implements ProjectCreationConstants {

    /**
     * <code>ProjectCreator</code> at which this <code>BobLet</code> is
     * registered
     */
    protected ProjectCreator projectCreator;

    /**
     * Name of this <code>BobLet</code>, the key to address it
     */
    protected String name;

    /**
     * Address of the parent element
     */
    protected String parent;

    /**
     * The document for this <code>BobLet</code>, where the information is kept
     */
    protected Document document;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Creates the <code>BobLet</code> in the given <code>ProjectCreator</code>
     * and adds it as well to the appropriate expanse at
     * <code>ProjectCreator</code> through addition with the parent.
     * @param projectCreator
     * @param name
     * @param parent
     */
    public BobLet(
        ProjectCreator projectCreator,
        String name,
        String parent
    ) {
        // The parent is set only after the document exists, because setParent registers this
        // object with the parent's ProjectLet.
        this(projectCreator, name);
        setParent(parent);
    }

    /**
     * Creates the <code>BobLet</code> in the given <code>ProjectCreator</code>
     * without parent
     * @param projectCreator
     * @param name
     */
    public BobLet(
        ProjectCreator projectCreator,
        String name
    ) {
        this.projectCreator = projectCreator;
        this.name = name;
        // Actions are disabled while the document is created and re-enabled afterwards. If
        // createDocument throws, they stay disabled.
        projectCreator.disableActions();
        document = projectCreator.getApplication()
            .createDocument(projectCreator.getTargetDatastore(), getDocumentType());
        projectCreator.enableActions();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Moves this object from its old parent's ProjectLet to the new one, so the two sides stay in
     * step. A null parent detaches it. A name that getProject cannot resolve fails at the add or
     * remove call.
     */
    public void setParent(String parent) {
        if (this.parent != null) {
            projectCreator.getProject(this.parent).remove(this);
        }
        if (parent != null) {
            projectCreator.getProject(parent).add(this);
        }
        this.parent = parent;
    }

    /**
     * Returns the document type, e.g. "Project" or "Process" of the
     * <code>BobLet</code>
     * @return
     */
    public abstract String getDocumentType();

    /**
     * Returns the <code>BobLet</code> object of the parent,
     * or null if there is no parent.
     * @return
     */
    public ProjectLet getParentObject() {
        // Both null and "" count as having no parent. setParent treats "" as a real name, though.
        if ((parent != null) && !parent.equals("")) {
            return projectCreator.getProject(parent);
        }
        return null;
    }

    /**
     * Sets a field a value through calling in ProjectCreator.
     * @param field
     * @param value
     */
    public void setFieldValue(String field, String value) {
        projectCreator.setValue(document, field, value);
    }

    /**
     * Stores the <code>BobLet</code> in data storage
     * @throws Exception if a call in the distict subclasses causes an
     *         <code>Exception</code>
     */
    public abstract void save() throws Exception;

    /**
     * Undo any changes and delete the document
     */
    public abstract void delete();

    public String debug() {
        return getDocumentType() + " " + document;
    }

    /**
     * Lazy loaded projectile component to perform projectile tasks
     */
    private Projectile lazyProjectile;

    /**
     * Returns Projectile to perform tasks related to projectile
     */
    protected Projectile getProjectile() {
        // The component is looked up once per object, on first use, and then reused.
        if (lazyProjectile == null) {
            lazyProjectile =
                getDocument().getApplication().getComponentOfType(
                    Projectile.class
                );
        }
        return lazyProjectile;
    }

}
