package de.norvovex.modules.sapExport;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.importer.ImportException;
import de.norvovex.importer.reader.CsvReader;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts map. For CSV reading, please see {@link #readFromStream(InputStream)}.
 * @see AccountsColumn
 */
public class Accounts {
	
	/**
	 * Creates an instance of {@link Accounts}.
	 * @param accounts Accounts map. May not be <code>null</code>.
	 * If empty, that's ok, just means no accounts exist.
	 */
	public Accounts(Map<SimpleCompoundKey, Map<AccountsColumn, Value>> accounts) {
		if(accounts == null) {
			throw new IllegalArgumentException("accounts map must not be null");
		}
		this.accounts = accounts;
	}

	Map<SimpleCompoundKey, Map<AccountsColumn, Value>> accounts;
	
	/**
	 * Returns account number given a partner account and account type
	 * TODO: specify further what happens when account number does not exist
	 * @param lkz country code of the partner
	 * @param debtor debtor number of the partner
	 * @param column account type
	 * @return the account value
	 */
	public Value getAccount (String lkz,  String debtor, AccountsColumn column) {
		// An unknown debtor and country pair makes the outer get return null, so null is returned.
		Map<AccountsColumn, Value> row = accounts.get(new SimpleCompoundKey(debtor, lkz));
		return row == null ? null : row.get(column);
	}
	
	/**
	 * reads accounts file from stream.
	 * @param stream stream containing the CSV file
	 * @return Accounts object with map of accounts.
	 */
	public static Accounts readFromStream (InputStream stream) {
		Map<SimpleCompoundKey, Map<AccountsColumn, Value>> accountsMap = new HashMap<>();
		
		CsvReader csvReader = new CsvReader(0, ',');
		csvReader.setNames(getNames(AccountsColumn.class));
		
		try {
		
			List<Map<String, Value>> table = csvReader.readStream(stream);
			
			for(Map<String, Value> entry : table) {
				// The key is built debtor first, then country code; getAccount builds it in the
				// same order, so swapping either side breaks every lookup. A later row with the
				// same pair replaces the earlier one.
				SimpleCompoundKey key = new SimpleCompoundKey(entry.get(AccountsColumn.DEB_NR.toString()).stringValue(), entry.get(AccountsColumn.LKZ.toString()).stringValue());
				
				Map<AccountsColumn, Value> values = new HashMap<>();
				for(AccountsColumn column : AccountsColumn.values()) {
					// Only account columns are kept per row; the two key columns are already in
					// the map key.
					if(column != AccountsColumn.DEB_NR && column != AccountsColumn.LKZ)// key columns are not stored as values
						values.put(column, entry.get(column.toString()));
				}
				
				accountsMap.put(key, values);
				
			}
		
		} catch (ImportException e) {
			BsmLogger.log(e);
			// A read failure yields null, not an empty Accounts, so callers must check for null.
			return null;
		}
		
		
		return new Accounts(accountsMap);
	}
	
	private static String[] getNames(Class<? extends Enum<?>> e) {
	    // Turns the constants into the header list in declaration order: "[DEB_NR, LKZ, ...]"
	    // loses its first and last character, then splits on ", ", giving "DEB_NR", "LKZ", and so
	    // on.
	    return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
	}
	
}
