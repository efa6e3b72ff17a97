/*
 * Declares script-facing operations for building a time tracker configuration document. Most take
 * a list of persons. Periods are expressed through TimeTrackerScriptConfigurator.DayPeriods, which
 * newTime supplies.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.document.Document;

import de.norvovex.tracking_2.TimeTrackerScriptConfigurator;

import java.util.List;

public interface TTScriptConfig {

  /**
   * Callers must handle any checked exception, since the signature declares plain Exception.
   */
  public Document getConfiguration() throws Exception;
  
  public List everyPresenceBut( List persons );
  public void doNotOverlap( List persons );
  public Document createTableItem( boolean warning, String length, String people );
  public void maxTimeIsPersonDay( List persons );
  public void allow( List persons, TimeTrackerScriptConfigurator.DayPeriods period );
  public void allowIf( List persons, String timeExpression ) ;
  /**
   * The two attributes overloads differ only in the value type, so the compile-time type of the
   * third argument picks the one used.
   */
  public void attributes( List persons, String name, boolean value );
  public void attributes( List persons, String name, String value );
  public void priority( List persons, int subPriority, int minMinutes, int maxMinutes );
  public TimeTrackerScriptConfigurator.DayPeriods newTime( );
} // TTScriptConfig ..
