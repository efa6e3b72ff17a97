/*
 * Builds the filter for resource charts, all under the Resource type, in constructor order: a
 * nested date group whose three elements compare the block fields DateStart and DateEnd with the
 * Start and End parameters, followed by Employee, Project, Type and Motiv filters. Only Employee
 * and Project pass the extra true flag.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.FilterElement;
import com.cyteto.v20.document.Value;

import java.util.Vector;

public class ResourceChartFilter extends Filter {
public ResourceChartFilter(Application application) {
  super(application);
  Vector times;
  FilterElement temp,element;

  // Blocktermine ( Anfang von Block betrifft Templatekomponente "DateStart" ist zwischen
  // Start und Ende des Suchzeitraums)
  times=new Vector();

  temp=new FilterElement("DateStart","End", (byte)3);
  element=new FilterElement("DateStart","Start", (byte)5, (byte)0, temp);
  times.addElement(element);


  temp=new FilterElement("DateEnd","End", (byte)3);
  element=new FilterElement("DateEnd","Start",(byte)5, (byte)0,temp);
  times.addElement(element);

  temp=new FilterElement("DateEnd","End",(byte)5);
  element=new FilterElement("DateStart","Start", (byte)3, (byte)0, temp);
  times.addElement(element);

  // Wraps the three date elements into one element with an empty field name and a null value,
  // added like the others.
  element=new FilterElement("",(Value)null,(byte)-1, (byte)1, times);
  addFilter("Resource", element);

  // Resourcenfilter
  element=new FilterElement("Employee","Employee", (byte)9, true);
  addFilter("Resource", element);


  element=new FilterElement("Project","Project", (byte)9, true);
  addFilter("Resource", element);

  element=new FilterElement("Type","Type", (byte)9);
  addFilter("Resource", element);

  element=new FilterElement("Motiv","Motiv", (byte)9);
  addFilter("Resource", element);
}
}
