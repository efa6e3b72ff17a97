/*
 * Presents a direct cost record as an entity of realm type DIRECT_COST by mapping each property to
 * one string key in the inherited data holder. The properties hold text for the id, description
 * and note; entity references for employee, project, currency, cost and value added tax; doubles
 * for rate, amount and total; a date; and a cash-up flag. The constructors differ only in where
 * the holder comes from. Every property has a getNull_ test and a setNull_ clear, and the
 * DirectCost string doubles as the id.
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

import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.DirectCost;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.ValueAddedTax;

import java.util.Date;

/**
 * Implementation of interface {@link de.norvovex.pmkernel2.entities.DirectCost}.
 */
public class DirectCostImpl extends AbstractEntityImpl implements DirectCost {


	/**
	 * Uses the given holder as it is, for callers that already have one.
	 */
	public DirectCostImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.DIRECT_COST, data, "DirectCost" );
	}


	public DirectCostImpl( EntityRealm realm, Document document ) {
		// Requires the realm to be an AbstractEntityRealm; any other implementation fails the cast
		// with ClassCastException.
		super( realm, PMKernelEntityRealmType.DIRECT_COST, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),"DirectCost" );
	}


	public DirectCostImpl( EntityRealm realm ) {
		// Begins with a fresh SimpleNamedDataSupport, so no key has been written until a setter
		// runs.
		super( realm, PMKernelEntityRealmType.DIRECT_COST, new SimpleNamedDataSupport(), "DirectCost" );
	}


	/**
	 * For converting between different implementations of the DirectCost interface.
	 * In particular, it allows converting simple and persistent implementations into each other.
	 */
	public DirectCostImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		// No new holder is built; the result of entity.getData() is handed to the superclass
		// unchanged, tagged with realm type DIRECT_COST.
		super( realm, PMKernelEntityRealmType.DIRECT_COST, entity.getData(), "DirectCost" );
	}


	@Override
	public String getDirectCost() {
		return data.stringValue( "DirectCost" );
	}

	@Override
	public void setDirectCost( String value ) {
		data.setValue( "DirectCost", value );
	}


	@Override
	public boolean getNull_DirectCost() {
		return data.getNull( "DirectCost" );
	}

	@Override
	public void setNull_DirectCost() {
		// Clearing this key also clears what getId() returns.
		data.setNull( "DirectCost" );
	}

	@Override
	public String getDescription() {
		return data.stringValue( "Description" );
	}

	@Override
	public void setDescription( String value ) {
		data.setValue( "Description", value );
	}


	@Override
	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}

	@Override
	public void setNull_Description() {
		data.setNull( "Description" );
	}

	@Override
	public Employee getEmployee() throws DataNotFoundException {
		// Each entity getter casts the stored reference to its declared type, so a reference of
		// another type under this key raises ClassCastException. A failed lookup passes the
		// declared DataNotFoundException to the caller.
		return (Employee) data.entityValue( "Employee" );
	}

	@Override
	public void setEmployee( Employee value ) {
		data.setValue( "Employee", value );
	}


	@Override
	public boolean getNull_Employee() {
		return data.getNull( "Employee" );
	}

	@Override
	public void setNull_Employee() {
		data.setNull( "Employee" );
	}

	@Override
	public Project getProject() throws DataNotFoundException {
		return (Project) data.entityValue( "Project" );
	}

	@Override
	public void setProject( Project value ) {
		data.setValue( "Project", value );
	}


	@Override
	public boolean getNull_Project() {
		return data.getNull( "Project" );
	}

	@Override
	public void setNull_Project() {
		data.setNull( "Project" );
	}

	@Override
	public Date getDate() {
		return data.dateValue( "Date" );
	}

	@Override
	public void setDate( Date value ) {
		data.setValue( "Date", value );
	}


	@Override
	public boolean getNull_Date() {
		return data.getNull( "Date" );
	}

	@Override
	public void setNull_Date() {
		data.setNull( "Date" );
	}

	@Override
	public Currency getCurrency() throws DataNotFoundException {
		return (Currency) data.entityValue( "Currency" );
	}

	@Override
	public void setCurrency( Currency value ) {
		data.setValue( "Currency", value );
	}


	@Override
	public boolean getNull_Currency() {
		return data.getNull( "Currency" );
	}

	@Override
	public void setNull_Currency() {
		data.setNull( "Currency" );
	}

	@Override
	public double getRate() {
		// A primitive double cannot express absence, so callers check getNull_Rate() to tell an
		// unset rate from a stored one.
		return data.doubleValue( "Rate" );
	}

	@Override
	public void setRate( double value ) {
		data.setValue( "Rate", value );
	}


	@Override
	public boolean getNull_Rate() {
		return data.getNull( "Rate" );
	}

	@Override
	public void setNull_Rate() {
		data.setNull( "Rate" );
	}

	@Override
	public Cost getCost() throws DataNotFoundException {
		return (Cost) data.entityValue( "Cost" );
	}

	@Override
	public void setCost( Cost value ) {
		data.setValue( "Cost", value );
	}


	@Override
	public boolean getNull_Cost() {
		return data.getNull( "Cost" );
	}

	@Override
	public void setNull_Cost() {
		data.setNull( "Cost" );
	}

	@Override
	public double getAmount() {
		// As with the rate, check getNull_Amount() before trusting the returned amount.
		return data.doubleValue( "Amount" );
	}

	@Override
	public void setAmount( double value ) {
		data.setValue( "Amount", value );
	}


	@Override
	public boolean getNull_Amount() {
		return data.getNull( "Amount" );
	}

	@Override
	public void setNull_Amount() {
		data.setNull( "Amount" );
	}

	@Override
	public ValueAddedTax getValueAddedTax() throws DataNotFoundException {
		return (ValueAddedTax) data.entityValue( "ValueAddedTax" );
	}

	@Override
	public void setValueAddedTax( ValueAddedTax value ) {
		data.setValue( "ValueAddedTax", value );
	}


	@Override
	public boolean getNull_ValueAddedTax() {
		return data.getNull( "ValueAddedTax" );
	}

	@Override
	public void setNull_ValueAddedTax() {
		data.setNull( "ValueAddedTax" );
	}

	@Override
	public double getAmountTotal() {
		// This class does not derive the total from the amount and the tax. setAmountTotal stores
		// only what the caller passes, so keeping it consistent with getAmount() and
		// getValueAddedTax() is up to callers.
		return data.doubleValue( "AmountTotal" );
	}

	@Override
	public void setAmountTotal( double value ) {
		data.setValue( "AmountTotal", value );
	}


	@Override
	public boolean getNull_AmountTotal() {
		return data.getNull( "AmountTotal" );
	}

	@Override
	public void setNull_AmountTotal() {
		data.setNull( "AmountTotal" );
	}

	@Override
	public String getNote() {
		return data.stringValue( "Note" );
	}

	@Override
	public void setNote( String value ) {
		data.setValue( "Note", value );
	}


	@Override
	public boolean getNull_Note() {
		return data.getNull( "Note" );
	}

	@Override
	public void setNull_Note() {
		data.setNull( "Note" );
	}

	@Override
	public boolean getCashUp() {
		// A boolean cannot show absence either; getNull_CashUp() tells an unset flag from a stored
		// false.
		return data.booleanValue( "CashUp" );
	}

	@Override
	public void setCashUp( boolean value ) {
		data.setValue( "CashUp", value );
	}


	@Override
	public boolean getNull_CashUp() {
		return data.getNull( "CashUp" );
	}

	@Override
	public void setNull_CashUp() {
		data.setNull( "CashUp" );
	}

	@Override
	public String getId() {
		// The id reads the "DirectCost" key, so setId and setDirectCost overwrite each other.
		return getDirectCost();
	}


	public void setId( String value ) {
		setDirectCost( value );
	}


}
