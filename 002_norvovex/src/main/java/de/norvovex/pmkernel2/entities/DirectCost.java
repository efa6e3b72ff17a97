/*
 * Declares a direct-cost record as an Entity, following the same per-field pattern of typed
 * getter, setter, getNull_ query and setNull_ call. Unlike Customer, each linked record uses its
 * own interface type, Employee, Project, Currency, Cost and ValueAddedTax, all resolved from this
 * package without imports. The setters therefore reject the wrong kind of record at compile time,
 * and all five of those getters declare the checked DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

public interface DirectCost extends Entity {

	String DEFAULT_DirectCost = null;
	String DEFAULT_Description = null;
	Employee DEFAULT_Employee = null;
	Project DEFAULT_Project = null;
	Date DEFAULT_Date = null;
	Currency DEFAULT_Currency = null;
	/**
	 * Rate, Amount and AmountTotal are independent double fields with their own setters; the
	 * interface derives none of them from the others, so any relation between them is left to
	 * callers or implementations.
	 */
	double DEFAULT_Rate = 0.0;
	Cost DEFAULT_Cost = null;
	double DEFAULT_Amount = 0.0;
	ValueAddedTax DEFAULT_ValueAddedTax = null;
	double DEFAULT_AmountTotal = 0.0;
	String DEFAULT_Note = null;
	/**
	 * A boolean default of false is what getCashUp returns for an unset field as well as for one
	 * set to false, so getNull_CashUp is the separate query for absence.
	 */
	boolean DEFAULT_CashUp = false;
	String getDirectCost();
	void setDirectCost( String value );
	boolean getNull_DirectCost();
	void setNull_DirectCost();
	String getDescription();
	void setDescription( String value );
	boolean getNull_Description();
	void setNull_Description();
	Employee getEmployee() throws DataNotFoundException;
	void setEmployee( Employee value );
	boolean getNull_Employee();
	void setNull_Employee();
	Project getProject() throws DataNotFoundException;
	void setProject( Project value );
	boolean getNull_Project();
	void setNull_Project();
	Date getDate();
	void setDate( Date value );
	boolean getNull_Date();
	void setNull_Date();
	Currency getCurrency() throws DataNotFoundException;
	void setCurrency( Currency value );
	boolean getNull_Currency();
	void setNull_Currency();
	double getRate();
	void setRate( double value );
	boolean getNull_Rate();
	void setNull_Rate();
	Cost getCost() throws DataNotFoundException;
	void setCost( Cost value );
	boolean getNull_Cost();
	void setNull_Cost();
	double getAmount();
	void setAmount( double value );
	boolean getNull_Amount();
	void setNull_Amount();
	ValueAddedTax getValueAddedTax() throws DataNotFoundException;
	void setValueAddedTax( ValueAddedTax value );
	boolean getNull_ValueAddedTax();
	void setNull_ValueAddedTax();
	double getAmountTotal();
	void setAmountTotal( double value );
	boolean getNull_AmountTotal();
	void setNull_AmountTotal();
	String getNote();
	void setNote( String value );
	boolean getNull_Note();
	void setNull_Note();
	boolean getCashUp();
	void setCashUp( boolean value );
	boolean getNull_CashUp();
	void setNull_CashUp();
}
