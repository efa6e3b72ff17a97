/*
 * Declares a project record as a set of typed properties on top of the library's Entity type, with
 * no behaviour of its own. Each property appears as the same five-member group: a DEFAULT_
 * constant, a getter, a setter, a boolean getNull_ query and an argument-free setNull_ call.
 * Strings, dates, doubles and booleans are read directly. References to single related records go
 * through getters that declare DataNotFoundException, and lists of related records are exposed as
 * raw Collections. An implementing class has to supply all of these members, so adding a property
 * means adding a whole group.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 *  Projekt
 *
 */
public interface Project extends Entity {

    /**
     * Interface fields are implicitly public static final, so each DEFAULT_ constant is a shared
     * compile-time value that implementing classes inherit and can use unqualified; for
     * object-typed properties like this String the default is null.
     */
    String DEFAULT_Project = null;
    public String getProject ();
    public void setProject ( String value );
    /**
     * getNull_Project and setNull_Project neither take nor return the property value, so the unset
     * state is handled apart from getProject and setProject; a new property needs all five members
     * to keep the pattern implementers rely on.
     */
    public boolean getNull_Project();
    public void setNull_Project();

    String DEFAULT_Number = null;
    public String getNumber ();
    public void setNumber ( String value );
    public boolean getNull_Number();
    public void setNull_Number();

    String DEFAULT_Description = null;
    public String getDescription ();
    public void setDescription ( String value );
    public boolean getNull_Description();
    public void setNull_Description();

    /**
     * ParentProject is typed Entity rather than Project, so the setter accepts any Entity and code
     * reading it must check and cast before using Project members; Responsible and TopProject
     * below are typed the same way.
     */
    Entity DEFAULT_ParentProject = null;
    /**
     * Unlike the String, Date and number getters, reference getters such as this one declare
     * DataNotFoundException, so resolving a linked record is the step callers must be ready to see
     * fail.
     */
    public Entity getParentProject () throws DataNotFoundException;
    public void setParentProject (Entity value);
    public boolean getNull_ParentProject();
    public void setNull_ParentProject();

    /**
     * The collections here are raw types, so the compiler does not check their element type;
     * callers cast each element and can meet a ClassCastException at run time if the contents
     * differ from what they expect. The default is null, not an empty collection, so iterating
     * DEFAULT_Subprojects directly would throw NullPointerException.
     */
    Collection DEFAULT_Subprojects = null;
    public Collection getSubprojects ();
    public void setSubprojects ( Collection value );
    public boolean getNull_Subprojects();
    public void setNull_Subprojects();

    /**
     * A primitive getter such as getExternal can't return null, so a reader who needs to tell an
     * unset value from a real false has only getNull_External to go on; the same holds for every
     * double here and for Fixed, PreventProjectPlanning and FlatProjectAccess.
     */
    boolean DEFAULT_External = false;
    public boolean getExternal ();
    public void setExternal ( boolean value );
    public boolean getNull_External();
    public void setNull_External();

    /**
     * Customer, Contact, Unit and Currency are typed with their own interfaces, so unlike
     * ParentProject the compiler restricts what these setters accept.
     */
    Customer DEFAULT_Customer = null;
    public Customer getCustomer () throws DataNotFoundException;
    public void setCustomer (Customer value);
    public boolean getNull_Customer();
    public void setNull_Customer();

    Contact DEFAULT_Contact = null;
    public Contact getContact () throws DataNotFoundException;
    public void setContact (Contact value);
    public boolean getNull_Contact();
    public void setNull_Contact();

    Collection DEFAULT_ProjectManagers = null;
    public Collection getProjectManagers ();
    public void setProjectManagers ( Collection value );
    public boolean getNull_ProjectManagers();
    public void setNull_ProjectManagers();

    Collection DEFAULT_ProjectTeam = null;
    public Collection getProjectTeam ();
    public void setProjectTeam ( Collection value );
    public boolean getNull_ProjectTeam();
    public void setNull_ProjectTeam();

    Entity DEFAULT_Responsible = null;
    public Entity getResponsible () throws DataNotFoundException;
    public void setResponsible (Entity value);
    public boolean getNull_Responsible();
    public void setNull_Responsible();

    /**
     * The planning begin and end dates are independent properties; nothing in this interface
     * requires the end to fall after the begin, so any such rule must be kept by the code that
     * sets them.
     */
    Date DEFAULT_ProjectBeginDatePlanning = null;
    public Date getProjectBeginDatePlanning ();
    public void setProjectBeginDatePlanning ( Date value );
    public boolean getNull_ProjectBeginDatePlanning();
    public void setNull_ProjectBeginDatePlanning();

    Date DEFAULT_ProjectEndDatePlanning = null;
    public Date getProjectEndDatePlanning ();
    public void setProjectEndDatePlanning ( Date value );
    public boolean getNull_ProjectEndDatePlanning();
    public void setNull_ProjectEndDatePlanning();

    /**
     * Time figures such as ProjectTimePlanning, ActualTime, BilledTime and TimeToCompletion are
     * doubles defaulting to 0.0, so the default reads the same as a recorded zero; the interface
     * fixes no unit for them.
     */
    double DEFAULT_ProjectTimePlanning = 0.0;
    public double getProjectTimePlanning ();
    public void setProjectTimePlanning ( double value );
    public boolean getNull_ProjectTimePlanning();
    public void setNull_ProjectTimePlanning();

    double DEFAULT_ActualTime = 0.0;
    public double getActualTime ();
    public void setActualTime ( double value );
    public boolean getNull_ActualTime();
    public void setNull_ActualTime();

    /**
     * Active is a String rather than a boolean, so its meaningful values are whatever the writing
     * code stores; the default is null, not any particular text.
     */
    String DEFAULT_Active = null;
    public String getActive ();
    public void setActive ( String value );
    public boolean getNull_Active();
    public void setNull_Active();

    Date DEFAULT_LastActivityChange = null;
    public Date getLastActivityChange ();
    public void setLastActivityChange ( Date value );
    public boolean getNull_LastActivityChange();
    public void setNull_LastActivityChange();

    Unit DEFAULT_Unit = null;
    public Unit getUnit () throws DataNotFoundException;
    public void setUnit (Unit value);
    public boolean getNull_Unit();
    public void setNull_Unit();

    String DEFAULT_Priority = null;
    public String getPriority ();
    public void setPriority ( String value );
    public boolean getNull_Priority();
    public void setNull_Priority();

    Collection DEFAULT_Processes = null;
    public Collection getProcesses ();
    public void setProcesses ( Collection value );
    public boolean getNull_Processes();
    public void setNull_Processes();

    Collection DEFAULT_Jobs = null;
    public Collection getJobs ();
    public void setJobs ( Collection value );
    public boolean getNull_Jobs();
    public void setNull_Jobs();

    Collection DEFAULT_Resources = null;
    public Collection getResources ();
    public void setResources ( Collection value );
    public boolean getNull_Resources();
    public void setNull_Resources();

    Collection DEFAULT_Milestones = null;
    public Collection getMilestones ();
    public void setMilestones ( Collection value );
    public boolean getNull_Milestones();
    public void setNull_Milestones();

    Collection DEFAULT_States = null;
    public Collection getStates ();
    public void setStates ( Collection value );
    public boolean getNull_States();
    public void setNull_States();

    Currency DEFAULT_Currency = null;
    public Currency getCurrency () throws DataNotFoundException;
    public void setCurrency (Currency value);
    public boolean getNull_Currency();
    public void setNull_Currency();

    /**
     * The money-related figures are plain doubles, so sums over many of them can gather binary
     * rounding error; no currency travels with each value, only the project-wide Currency property
     * above.
     */
    double DEFAULT_Rate = 0.0;
    public double getRate ();
    public void setRate ( double value );
    public boolean getNull_Rate();
    public void setNull_Rate();

    double DEFAULT_HourlyPrice = 0.0;
    public double getHourlyPrice ();
    public void setHourlyPrice ( double value );
    public boolean getNull_HourlyPrice();
    public void setNull_HourlyPrice();

    double DEFAULT_TradeDiscount = 0.0;
    public double getTradeDiscount ();
    public void setTradeDiscount ( double value );
    public boolean getNull_TradeDiscount();
    public void setNull_TradeDiscount();

    Collection DEFAULT_Budgets = null;
    public Collection getBudgets ();
    public void setBudgets ( Collection value );
    public boolean getNull_Budgets();
    public void setNull_Budgets();

    String DEFAULT_TypeCommision = null;
    public String getTypeCommision ();
    public void setTypeCommision ( String value );
    public boolean getNull_TypeCommision();
    public void setNull_TypeCommision();

    /**
     * Budget is a single double alongside the Budgets collection and ProjectBudget; the interface
     * declares no relation between these three, so it is up to callers to keep them consistent.
     */
    double DEFAULT_Budget = 0.0;
    public double getBudget ();
    public void setBudget ( double value );
    public boolean getNull_Budget();
    public void setNull_Budget();

    double DEFAULT_FixPriceShare = 0.0;
    public double getFixPriceShare ();
    public void setFixPriceShare ( double value );
    public boolean getNull_FixPriceShare();
    public void setNull_FixPriceShare();

    double DEFAULT_ProjectBudget = 0.0;
    public double getProjectBudget ();
    public void setProjectBudget ( double value );
    public boolean getNull_ProjectBudget();
    public void setNull_ProjectBudget();

    double DEFAULT_ProjectWorkCost = 0.0;
    public double getProjectWorkCost ();
    public void setProjectWorkCost ( double value );
    public boolean getNull_ProjectWorkCost();
    public void setNull_ProjectWorkCost();

    double DEFAULT_ProjectMiscCost = 0.0;
    public double getProjectMiscCost ();
    public void setProjectMiscCost ( double value );
    public boolean getNull_ProjectMiscCost();
    public void setNull_ProjectMiscCost();

    double DEFAULT_ProjectCostPlanning = 0.0;
    public double getProjectCostPlanning ();
    public void setProjectCostPlanning ( double value );
    public boolean getNull_ProjectCostPlanning();
    public void setNull_ProjectCostPlanning();

    double DEFAULT_CurrentOfferAmountNetto = 0.0;
    public double getCurrentOfferAmountNetto ();
    public void setCurrentOfferAmountNetto ( double value );
    public boolean getNull_CurrentOfferAmountNetto();
    public void setNull_CurrentOfferAmountNetto();

    double DEFAULT_CurrentOfferAmountBrutto = 0.0;
    public double getCurrentOfferAmountBrutto ();
    public void setCurrentOfferAmountBrutto ( double value );
    public boolean getNull_CurrentOfferAmountBrutto();
    public void setNull_CurrentOfferAmountBrutto();

    double DEFAULT_CurrentInvoiceAmountNetto = 0.0;
    public double getCurrentInvoiceAmountNetto ();
    public void setCurrentInvoiceAmountNetto ( double value );
    public boolean getNull_CurrentInvoiceAmountNetto();
    public void setNull_CurrentInvoiceAmountNetto();

    double DEFAULT_CurrentInvoiceAmountBrutto = 0.0;
    public double getCurrentInvoiceAmountBrutto ();
    public void setCurrentInvoiceAmountBrutto ( double value );
    public boolean getNull_CurrentInvoiceAmountBrutto();
    public void setNull_CurrentInvoiceAmountBrutto();

    double DEFAULT_ActualCost = 0.0;
    public double getActualCost ();
    public void setActualCost ( double value );
    public boolean getNull_ActualCost();
    public void setNull_ActualCost();

    /**
     * DiffPlanActual is a stored double of its own, not derived here from the planning and actual
     * figures, so keeping it in step with them is up to the code that writes them.
     */
    double DEFAULT_DiffPlanActual = 0.0;
    public double getDiffPlanActual ();
    public void setDiffPlanActual ( double value );
    public boolean getNull_DiffPlanActual();
    public void setNull_DiffPlanActual();

    String DEFAULT_CostCenter = null;
    public String getCostCenter ();
    public void setCostCenter ( String value );
    public boolean getNull_CostCenter();
    public void setNull_CostCenter();

    String DEFAULT_CostUnit = null;
    public String getCostUnit ();
    public void setCostUnit ( String value );
    public boolean getNull_CostUnit();
    public void setNull_CostUnit();

    String DEFAULT_OrderNumber = null;
    public String getOrderNumber ();
    public void setOrderNumber ( String value );
    public boolean getNull_OrderNumber();
    public void setNull_OrderNumber();

    Collection DEFAULT_InvoiceRecipients = null;
    public Collection getInvoiceRecipients ();
    public void setInvoiceRecipients ( Collection value );
    public boolean getNull_InvoiceRecipients();
    public void setNull_InvoiceRecipients();

    /**
     * Probability is a double defaulting to 0.0 with no stated range, so this interface does not
     * fix whether it holds a fraction or a percentage.
     */
    double DEFAULT_Probability = 0.0;
    public double getProbability ();
    public void setProbability ( double value );
    public boolean getNull_Probability();
    public void setNull_Probability();

    /**
     * Category through Category5 are five separate String properties with null defaults, so a
     * sixth category would need a new five-member group rather than a longer list.
     */
    String DEFAULT_Category = null;
    public String getCategory ();
    public void setCategory ( String value );
    public boolean getNull_Category();
    public void setNull_Category();

    String DEFAULT_Category2 = null;
    public String getCategory2 ();
    public void setCategory2 ( String value );
    public boolean getNull_Category2();
    public void setNull_Category2();

    String DEFAULT_Category3 = null;
    public String getCategory3 ();
    public void setCategory3 ( String value );
    public boolean getNull_Category3();
    public void setNull_Category3();

    String DEFAULT_Category4 = null;
    public String getCategory4 ();
    public void setCategory4 ( String value );
    public boolean getNull_Category4();
    public void setNull_Category4();

    String DEFAULT_Category5 = null;
    public String getCategory5 ();
    public void setCategory5 ( String value );
    public boolean getNull_Category5();
    public void setNull_Category5();

    /**
     * TopProject is a property set on its own and is not derived here from ParentProject, so code
     * that changes a project's parent must also update TopProject if it depends on the two
     * agreeing.
     */
    Entity DEFAULT_TopProject = null;
    public Entity getTopProject () throws DataNotFoundException;
    public void setTopProject (Entity value);
    public boolean getNull_TopProject();
    public void setNull_TopProject();

    double DEFAULT_BilledTime = 0.0;
    public double getBilledTime ();
    public void setBilledTime ( double value );
    public boolean getNull_BilledTime();
    public void setNull_BilledTime();

    double DEFAULT_TimeToCompletion = 0.0;
    public double getTimeToCompletion ();
    public void setTimeToCompletion ( double value );
    public boolean getNull_TimeToCompletion();
    public void setNull_TimeToCompletion();

    /**
     * Link is a raw Collection like the others, so its declaration says nothing about what kind of
     * element it holds.
     */
    Collection DEFAULT_Link = null;
    public Collection getLink ();
    public void setLink ( Collection value );
    public boolean getNull_Link();
    public void setNull_Link();

    String DEFAULT_Note = null;
    public String getNote ();
    public void setNote ( String value );
    public boolean getNull_Note();
    public void setNull_Note();

    boolean DEFAULT_Fixed = false;
    public boolean getFixed ();
    public void setFixed ( boolean value );
    public boolean getNull_Fixed();
    public void setNull_Fixed();

    String DEFAULT_MSProjectId = null;
    public String getMSProjectId ();
    public void setMSProjectId ( String value );
    public boolean getNull_MSProjectId();
    public void setNull_MSProjectId();

    double DEFAULT_MSProjectDuration = 0.0;
    public double getMSProjectDuration ();
    public void setMSProjectDuration ( double value );
    public boolean getNull_MSProjectDuration();
    public void setNull_MSProjectDuration();

    /**
     * SortIndex is a String, so comparing it with String.compareTo orders it as text: "10" sorts
     * before "9" because '1' comes before '9'.
     */
    String DEFAULT_SortIndex = null;
    public String getSortIndex ();
    public void setSortIndex ( String value );
    public boolean getNull_SortIndex();
    public void setNull_SortIndex();

    boolean DEFAULT_PreventProjectPlanning = false;
    public boolean getPreventProjectPlanning ();
    public void setPreventProjectPlanning ( boolean value );
    public boolean getNull_PreventProjectPlanning();
    public void setNull_PreventProjectPlanning();

    boolean DEFAULT_FlatProjectAccess = false;
    public boolean getFlatProjectAccess ();
    public void setFlatProjectAccess ( boolean value );
    public boolean getNull_FlatProjectAccess();
    public void setNull_FlatProjectAccess();

}
