package de.norvovex.api.tracking;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic bean for a food entry; an incoming "food" field is renamed to "id".
 */
public class FoodBean extends EntityBean<Food>
    implements Food {

  private static final long serialVersionUID = 1L;

  private static Map<String, String> renames = new HashMap<String, String>();
  /**
   * Stays empty, so no property gets a custom type conversion.
   */
  private static Map<String, TwoWayConverter> retypes = new HashMap<String, TwoWayConverter>();


  /**
   * Constructor
   */
  public FoodBean() {

    super( Food.class );

  }


  static {
    // Runs once when the class loads, filling the shared rename map.
    renames.put( "food", "id" );
  }


  protected Map<String, String> getRenames() {
    return renames;
  }


  protected Map<String, TwoWayConverter> getRetypes() {
    return retypes;
  }


  /**
   * Get the FoodId.
   *
   * @return The FoodId as String or null.
   */
  @Override
  public String getId() {
    return (String) get( "id" );
  }


  /**
   * Set the FoodId.
   *
   * @param value The FoodId as String or null.
   */
  @Override
  public void setId( String value ) {
    set( "id", value );
  }


  /**
   * Get the ProjectId.
   *
   * @return The ProjectId as String or null.
   */
  @Override
  public String getProject() {
    return (String) get( "project" );
  }


  /**
   * Set the ProjectId.
   *
   * @param value The ProjectId as String or null.
   */
  @Override
  public void setProject( String value ) {
    set( "project", value );
  }


  /**
   * Get the TravelId.
   *
   * @return The TravelId as String or null.
   */
  @Override
  public String getTravel() {
    return (String) get( "travel" );
  }


  /**
   * Set the TravelId.
   *
   * @param value The TravelId as String or null.
   */
  @Override
  public void setTravel( String value ) {
    set( "travel", value );
  }


  /**
   * Get the EmployeeId.
   *
   * @return The EmployeeId as String or null.
   */
  @Override
  public String getEmployee() {
    return (String) get( "employee" );
  }


  /**
   * Set the EmployeeId.
   *
   * @param value The EmployeeId as String or null.
   */
  @Override
  public void setEmployee( String value ) {
    set( "employee", value );
  }


  /**
   * Get the Date of Food.
   *
   * @return The Date of Food as PureDate or null.
   */
  @Override
  public PureDate getDate() {
    return (PureDate) get( "date" );
  }


  /**
   * Set the Date of Food.
   *
   * @param value The Date of Food as PureDate or null.
   */
  @Override
  public void setDate( PureDate value ) {
    set( "date", value );
  }


  /**
   * Get the FoodCostId.
   *
   * @return The FoodCostId as String or null.
   */
  @Override
  public String getFoodCost() {
    // Holds an id of the food cost as a String, not an amount.
    return (String) get( "foodCost" );
  }


  /**
   * Set the FoodCostId.
   *
   * @param value The FoodCostId as String or null.
   */
  @Override
  public void setFoodCost( String value ) {
    set( "foodCost", value );
  }


  /**
   * Get the Number.
   *
   * @return The Number as Integer or null.
   */
  @Override
  public Integer getNumber() {
    return (Integer) get( "number" );
  }


  /**
   * Set the Number.
   *
   * @param value The Number as Integer or null.
   */
  @Override
  public void setNumber( Integer value ) {
    set( "number", value );
  }


  /**
   * Get the Amount.
   *
   * @return The Amount as Double or null.
   */
  @Override
  public Double getAmount() {
    // Amount is a Double and may be null; Number is a separate Integer count.
    return (Double) get( "amount" );
  }


  /**
   * Set the Amount.
   *
   * @param value The Amount as Double or null.
   */
  @Override
  public void setAmount( Double value ) {
    set( "amount", value );
  }


  /**
   * Get the Receipt.
   *
   * @return The Receipt as String or null.
   */
  @Override
  public String getReceipt() {
    return (String) get( "receipt" );
  }


  /**
   * Set the Receipt.
   *
   * @param value The Receipt as String or null.
   */
  @Override
  public void setReceipt( String value ) {
    set( "receipt", value );
  }


}
