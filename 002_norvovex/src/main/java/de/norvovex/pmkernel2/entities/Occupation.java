/*
 * Holds an occupation: a name, a description, three hourly prices, a parent occupation with a raw
 * SubOccupations collection that together form a hierarchy, and a note. Each property has a
 * getter, a setter, a getNull_ test, a setNull_ clear and a DEFAULT_ constant.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

/**
 * The professional activity of an {@code Employee}.
 */
public interface Occupation
  extends Entity {

  static final String DEFAULT_Occupation = null;
  static final String DEFAULT_Description = null;
  /**
   * The three prices are primitive doubles that default to 0.0. Their getNull_ methods are the
   * only way here to tell an unset price from a price of zero.
   */
  static final double DEFAULT_HourlyPrice = 0.0;
  static final double DEFAULT_HourlyPriceInternal = 0.0;
  static final double DEFAULT_HourlyPriceProduction = 0.0;
  static final Occupation DEFAULT_ParentOccupation = null;
  static final Collection DEFAULT_SubOccupations = null;
  static final String DEFAULT_Note = null;

  String getOccupation();
  void setOccupation( String value );
  boolean getNull_Occupation();
  void setNull_Occupation();

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  double getHourlyPrice();
  void setHourlyPrice( double value );
  boolean getNull_HourlyPrice();
  void setNull_HourlyPrice();

  double getHourlyPriceInternal();
  void setHourlyPriceInternal( double value );
  boolean getNull_HourlyPriceInternal();
  void setNull_HourlyPriceInternal();

  double getHourlyPriceProduction();
  void setHourlyPriceProduction( double value );
  boolean getNull_HourlyPriceProduction();
  void setNull_HourlyPriceProduction();

  /**
   * The only getter in this interface that declares DataNotFoundException, because it resolves a
   * reference to another occupation.
   */
  Occupation getParentOccupation() throws DataNotFoundException;
  void setParentOccupation( Occupation value );
  boolean getNull_ParentOccupation();
  void setNull_ParentOccupation();

  Collection getSubOccupations();
  void setSubOccupations( Collection value );
  boolean getNull_SubOccupations();
  void setNull_SubOccupations();

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
}
