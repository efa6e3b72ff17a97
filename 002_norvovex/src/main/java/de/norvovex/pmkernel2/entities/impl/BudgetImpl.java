/*
 * Gives a Budget record typed access over the named-data store in the inherited data field. Its
 * properties are strings, dates, doubles and references to Employee, Cost, Project and Item
 * entities. Each property has a getter, a setter and a getNull_/setNull_ pair under one field
 * name. Reference getters resolve through entityValue and a cast, so they declare
 * DataNotFoundException. Double getters return primitives and rely on getNull_ to show an absent
 * value. getId and setId read and write the Budget field.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Budget;
import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Item;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Date;


/**
 * Entity Budget, its fields kept in named data under the field names; "Budget" is the key field.
 */
public 
class BudgetImpl
extends AbstractEntityImpl
implements Budget
{


  /**
   * The key name "Budget" matches the string getBudget reads, and getId returns getBudget().
   */
  public BudgetImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.BUDGET, data, "Budget" );

  }

  /**
   * The realm is cast to AbstractEntityRealm so the Document can be wrapped. Another realm type
   * fails with ClassCastException.
   */
  public BudgetImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.BUDGET,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Budget" );

  }

  /**
   * An empty SimpleNamedDataSupport, for a Budget populated through the setters.
   */
  public BudgetImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.BUDGET,
        new SimpleNamedDataSupport(), "Budget" );

  }

  /**
   * Reads entity.getData() under Budget field names without checking the other entity's type.
   */
  public BudgetImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.BUDGET,
        entity.getData(), "Budget" );

  }

  @Override
  public String getBudget() {
    return data.stringValue( "Budget" );
  }

  @Override
  public void setBudget( String value ){
    data.setValue( "Budget", value );
  }

  @Override
  public boolean getNull_Budget(){
    return data.getNull( "Budget" );
  }

  @Override
  public void setNull_Budget(){
    data.setNull( "Budget" );
  }

  /**
   * Number is a String field, separate from the Budget key.
   */
  @Override
  public String getNumber() {
    return data.stringValue( "Number" );
  }

  @Override
  public void setNumber( String value ){
    data.setValue( "Number", value );
  }

  @Override
  public boolean getNull_Number(){
    return data.getNull( "Number" );
  }

  @Override
  public void setNull_Number(){
    data.setNull( "Number" );
  }

  @Override
  public String getDescription() {
    return data.stringValue( "Description" );
  }

  @Override
  public void setDescription( String value ){
    data.setValue( "Description", value );
  }

  @Override
  public boolean getNull_Description(){
    return data.getNull( "Description" );
  }

  @Override
  public void setNull_Description(){
    data.setNull( "Description" );
  }

  /**
   * Each reference getter casts what entityValue returns. A value of another entity type throws
   * ClassCastException, and DataNotFoundException is declared for callers to handle.
   */
  @Override
  public Employee getEmployee()
  throws DataNotFoundException {
    return (Employee) data.entityValue( "Employee" );
  }

  @Override
  public void setEmployee( Employee value ){
    data.setValue( "Employee", value );
  }

  @Override
  public boolean getNull_Employee(){
    return data.getNull( "Employee" );
  }

  @Override
  public void setNull_Employee(){
    data.setNull( "Employee" );
  }

  @Override
  public Cost getCost()
  throws DataNotFoundException {
    return (Cost) data.entityValue( "Cost" );
  }

  @Override
  public void setCost( Cost value ){
    data.setValue( "Cost", value );
  }

  @Override
  public boolean getNull_Cost(){
    return data.getNull( "Cost" );
  }

  @Override
  public void setNull_Cost(){
    data.setNull( "Cost" );
  }

  @Override
  public Project getProject()
  throws DataNotFoundException {
    return (Project) data.entityValue( "Project" );
  }

  @Override
  public void setProject( Project value ){
    data.setValue( "Project", value );
  }

  @Override
  public boolean getNull_Project(){
    return data.getNull( "Project" );
  }

  @Override
  public void setNull_Project(){
    data.setNull( "Project" );
  }

  /**
   * DateBegin and DateEnd are stored independently, and nothing here checks that the end falls
   * after the begin.
   */
  @Override
  public Date getDateBegin() {
    return data.dateValue( "DateBegin" );
  }

  @Override
  public void setDateBegin( Date value ){
    data.setValue( "DateBegin", value );
  }

  @Override
  public boolean getNull_DateBegin(){
    return data.getNull( "DateBegin" );
  }

  @Override
  public void setNull_DateBegin(){
    data.setNull( "DateBegin" );
  }

  @Override
  public Date getDateEnd() {
    return data.dateValue( "DateEnd" );
  }

  @Override
  public void setDateEnd( Date value ){
    data.setValue( "DateEnd", value );
  }

  @Override
  public boolean getNull_DateEnd(){
    return data.getNull( "DateEnd" );
  }

  @Override
  public void setNull_DateEnd(){
    data.setNull( "DateEnd" );
  }

  /**
   * getAmount returns a primitive double, which cannot carry null, so check getNull_Amount to tell
   * a null field from a stored number.
   */
  @Override
  public double getAmount() {
    return data.doubleValue( "Amount" );
  }

  @Override
  public void setAmount( double value ){
    data.setValue( "Amount", value );
  }

  @Override
  public boolean getNull_Amount(){
    return data.getNull( "Amount" );
  }

  @Override
  public void setNull_Amount(){
    data.setNull( "Amount" );
  }

  /**
   * Item is fetched like the other references, through entityValue and a cast to Item.
   */
  @Override
  public Item getItem()
  throws DataNotFoundException {
    return (Item) data.entityValue( "Item" );
  }

  @Override
  public void setItem( Item value ){
    data.setValue( "Item", value );
  }

  @Override
  public boolean getNull_Item(){
    return data.getNull( "Item" );
  }

  @Override
  public void setNull_Item(){
    data.setNull( "Item" );
  }

  /**
   * BudgetIntern and BudgetExtern are separate stored doubles; this class derives neither from
   * Amount or from the other.
   */
  @Override
  public double getBudgetIntern() {
    return data.doubleValue( "BudgetIntern" );
  }

  @Override
  public void setBudgetIntern( double value ){
    data.setValue( "BudgetIntern", value );
  }

  @Override
  public boolean getNull_BudgetIntern(){
    return data.getNull( "BudgetIntern" );
  }

  @Override
  public void setNull_BudgetIntern(){
    data.setNull( "BudgetIntern" );
  }

  @Override
  public double getBudgetExtern() {
    return data.doubleValue( "BudgetExtern" );
  }

  @Override
  public void setBudgetExtern( double value ){
    data.setValue( "BudgetExtern", value );
  }

  @Override
  public boolean getNull_BudgetExtern(){
    return data.getNull( "BudgetExtern" );
  }

  @Override
  public void setNull_BudgetExtern(){
    data.setNull( "BudgetExtern" );
  }

  @Override
  public String getNote() {
    return data.stringValue( "Note" );
  }

  @Override
  public void setNote( String value ){
    data.setValue( "Note", value );
  }

  @Override
  public boolean getNull_Note(){
    return data.getNull( "Note" );
  }

  @Override
  public void setNull_Note(){
    data.setNull( "Note" );
  }

  /**
   * Gets Budget.
   */
  @Override
  public String getId() {

    return getBudget();

  }

  /**
   * Sets Budget.
   */
  public void setId( String id ) {

    // setId("BU-1") calls setBudget("BU-1"), which writes the Budget field, so the key changes
    // with it.
    setBudget( id );

  }

}
