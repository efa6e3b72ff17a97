/*
 * Declares a tree of access control keys as shared constants, one branch per functional area. Each
 * key is a SimpleKey made from a parent key, an identifier string and a localized label. Top-level
 * areas hang under AREAS, inherited from BuildAcl, and each area's children, such as its queries,
 * filters or create-new keys, name their area as parent. Interface fields are initialized in
 * textual order, so a parent must stay declared above every key that uses it; moving a child above
 * its parent is an illegal forward reference and will not compile.
 */
package de.norvovex.access.acl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Seven top-level areas are defined: project, product management, CRM, employee, contract, offer
 * and invoice. Project holds create-new, top projects, charts, queries and filters. CRM holds
 * queries, create-new, filters, duplicates and the action queue. Employee holds queries,
 * create-new and filters. Product management holds queries and filters, and contract, offer and
 * invoice each hold only queries. Most labels use the "ACL" bundle, but four project keys reuse
 * labels from the "Intro", "ProjectArea", "Document" and "System" bundles. Declaration order does
 * not follow the areas; CRM_DUPLICATES, for example, comes after the employee keys.
 */
public interface ProjectileAcl extends BuildAcl {

    /**
     * Project area access.
     */
    public static final AccessControlKey PROJECT_AREA =
        new SimpleKey( AREAS, "projectarea", new LocalizedString( "ACL", "Project area" ) );

    /**
     * Productmanagement area access.
     */
    public static final AccessControlKey PRODUCTMANAGEMENT_AREA =
        new SimpleKey( AREAS, "productmanagementarea", new LocalizedString( "ACL",
                "Productmanagement area" ) );

    /**
     * Productmanagement query access.
     */
    public static final AccessControlKey PRODUCTMANAGEMENT_QUERIES =
        new SimpleKey( PRODUCTMANAGEMENT_AREA, "productmanagementqueries", new LocalizedString(
                "ACL", "Productmanagement query" ) );

    /**
     * Intro project create new.
     */
    public static final AccessControlKey PROJECT_CREATE_NEW =
            new SimpleKey( PROJECT_AREA, "projectcreatenew",
                    new LocalizedString( "Intro", "Create" ) );


    /**
     * Top projects access.
     */
    public static final AccessControlKey TOP_PROJECTS =
        new SimpleKey( PROJECT_AREA, "topprojects", new LocalizedString(
                "ProjectArea", "Top projects" ) );


    /**
     * Project charts access.
     */
    public static final AccessControlKey PROJECT_CHARTS =
        new SimpleKey( PROJECT_AREA, "projectcharts", new LocalizedString(
                "Document", "ProjectChart" ) );


    /**
     * Project queries access.
     */
    public static final AccessControlKey PROJECT_QUERIES =
        new SimpleKey( PROJECT_AREA, "projectqueries", new LocalizedString(
                "System", "Queries" ) );
    
    
    /**
     * Project filters access.
     */
    public static final AccessControlKey PROJECT_FILTERS =
        new SimpleKey( PROJECT_AREA, "projectfilters", new LocalizedString( "ACL",
                "project filters" ) );
	
	
	  /**
     * Crm area access.
     */
    public static final AccessControlKey CRM_AREA =
        new SimpleKey( AREAS, "crmarea", new LocalizedString( "ACL", "CRM area" ) );

    /**
     * Crm queries access.
     */
    public static final AccessControlKey CRM_QUERIES =
        new SimpleKey( CRM_AREA, "crmqueries", new LocalizedString( "ACL",
            "CRM query" ) );

    /**
     * Crm create new access.
     */
    public static final AccessControlKey CRM_CREATE_NEW =
        new SimpleKey( CRM_AREA, "crmcreatenew", new LocalizedString( "ACL",
            "CRM create new" ) );

    /**
     * Crm filters access.
     */
    public static final AccessControlKey CRM_FILTERS =
        new SimpleKey( CRM_AREA, "crmfilters", new LocalizedString( "ACL",
            "CRM filters" ) );
			
    /**
     * Employee area access.
     */
    public static final AccessControlKey EMPLOYEE_AREA =
        new SimpleKey( AREAS, "employeearea", new LocalizedString( "ACL", "Employee area" ) );

    /**
     * Employee queries access.
     */
    public static final AccessControlKey EMPLOYEE_QUERIES =
        new SimpleKey( EMPLOYEE_AREA, "employeequeries", new LocalizedString( "ACL",
            "Employee query" ) );

    /**
     * Employee create new access.
     */
    public static final AccessControlKey EMPLOYEE_CREATE_NEW =
        new SimpleKey( EMPLOYEE_AREA, "employeecreatenew", new LocalizedString( "ACL",
            "Employee create new" ) );

    /**
     * Employees filters.
     */
    public static final AccessControlKey EMPLOYEE_FILTERS =
        new SimpleKey( EMPLOYEE_AREA, "employeefilters", new LocalizedString( "ACL",
                "Employee filters" ) );
		
	/**
     * Searches for duplicates.
     */
    public static final AccessControlKey CRM_DUPLICATES =
        new SimpleKey( CRM_AREA, "crmduplicates", new LocalizedString( "ACL",
                "CRM search for duplicates" ) );
		
	/**
     * Queue of actions.
     */
    public static final AccessControlKey CRM_ACTION_QUEUE =
        new SimpleKey( CRM_AREA, "crmactionqueue", new LocalizedString( "ACL",
                "Queue of actions" ) );
			
			/**
     * Productmanagement filters
     */
    public static final AccessControlKey PRODUCTMANAGEMENT_FILTERS =
        new SimpleKey( PRODUCTMANAGEMENT_AREA, "productmanagementfilters", new LocalizedString( "ACL",
                "Productmanagement filters" ) );


    /**
     * Contract area access
     */
     public static final AccessControlKey CONTRACT_AREA =
            new SimpleKey(AREAS, "contractarea" , new LocalizedString("ACL", "Contract area"));

    /**
	 * Contract queries access
     */
	public static final AccessControlKey CONTRACT_QUERIES =
            new SimpleKey(CONTRACT_AREA, "contractqueries", new LocalizedString("ACL", "Contract query"));

    /**
     * Offer area access
     */
     public static final AccessControlKey OFFER_AREA =
            new SimpleKey(AREAS, "offerarea" , new LocalizedString("ACL", "Offer area"));

	/**
	 * Offer queries access
     */
	public static final AccessControlKey OFFER_QUERIES =
            new SimpleKey(OFFER_AREA, "offerqueries", new LocalizedString("ACL", "Offer query"));

    /**
     * Invoice area access
     */
     public static final AccessControlKey INVOICE_AREA =
            new SimpleKey(AREAS, "invoicearea" , new LocalizedString("ACL", "Invoice area"));

	/**
	 * Invoice queries access
     */
	public static final AccessControlKey INVOICE_QUERIES =
            new SimpleKey(INVOICE_AREA, "invoicequeries", new LocalizedString("ACL", "Invoice query"));

}
