/*
 * Turns document values into export text using formats read once from the config document. The
 * constructor builds the date, date-time, time and number formats plus the strings for null, true
 * and false, falling back to JDK defaults. formatValue picks among them by value type, and replace
 * applies string substitutions.
 */
package de.norvovex.modules.export.gateway;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.export.ExportConfig;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public class FormatUtils {
	private DecimalFormat floatFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat timeFormat;
	private String nullString = "";
	private String trueString = "true";
	private String falseString = "false";

	public FormatUtils(ExportConfig exportConfig) {
		Document configDocument = exportConfig.getConfigDocument();
		if (configDocument.hasValue("Format_DATE")) {
			dateFormat = new SimpleDateFormat(configDocument
					.stringValue("Format_DATE"));
		} else {
			dateFormat = new SimpleDateFormat();
		}
		if (configDocument.hasValue("Format_DATETIME")) {
			dateTimeFormat = new SimpleDateFormat(configDocument
					.stringValue("Format_DATETIME"));
		} else {
			dateTimeFormat = new SimpleDateFormat();
		}
		if (configDocument.hasValue("Format_TIME")) {
			timeFormat = new SimpleDateFormat(configDocument
					.stringValue("Format_TIME"));
		} else {
			timeFormat = new SimpleDateFormat();
		}
		// The separators apply only together with a Format_FLOAT pattern; each is trimmed and its
		// first character taken, so a blank separator makes charAt throw. With "#,##0.00" and the
		// default separators, 1234.5 prints as "1.234,50".
		if (configDocument.hasValue("Format_FLOAT")) {
			String decimalSeparator = ",";
			String thousandsSeparator = ".";
			if (configDocument.hasValue("Format_FLOAT_DEC")
					&& !configDocument.getValue("Format_FLOAT_DEC").isNull()) {
				decimalSeparator = configDocument
						.stringValue("Format_FLOAT_DEC");
			}
			if (configDocument.hasValue("Format_FLOAT_THOUSAND")
					&& !configDocument.getValue("Format_FLOAT_THOUSAND")
							.isNull()) {
				thousandsSeparator = configDocument
						.stringValue("Format_FLOAT_THOUSAND");
			}
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator(decimalSeparator.trim().charAt(0));
			symbols.setGroupingSeparator(thousandsSeparator.trim().charAt(0));
			floatFormat = new DecimalFormat(configDocument
					.stringValue("Format_FLOAT"), symbols);
		} else {
			floatFormat = new DecimalFormat();
		}
		// Half-up rounding applies to default and configured patterns alike: with two decimals
		// 1.125 becomes 1,13 instead of the JDK's default half-even result of 1,12.
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);

		if (configDocument.hasValue("Format_NULL_VALUE")
				&& !configDocument.getValue("Format_NULL_VALUE").isNull()) {
			nullString = configDocument
					.stringValue("Format_NULL_VALUE");
		}
		if (configDocument.hasValue("Format_TRUE")
				&& !configDocument.getValue("Format_TRUE").isNull()) {
			trueString = configDocument
					.stringValue("Format_TRUE");
		}
		if (configDocument.hasValue("Format_FALSE")
				&& !configDocument.getValue("Format_FALSE").isNull()) {
			falseString = configDocument
					.stringValue("Format_FALSE");
		}
	}

	public String formatValue(Value value, String pattern) {
		String ret = nullString;
		// A null value gives nullString; type 1 prints the int without grouping, 2 uses
		// floatFormat, 3 uses the true/false strings, and 4, 5 and 6 use the date, date-time and
		// time formats.
		if ((value != null) && !value.isNull()) {
			if (value.getType() == 1) {
				ret = Integer.toString(value.intValue());
			} else if (value.getType() == 2) {
				ret = floatFormat.format(value.doubleValue());
			} else if (value.getType() == 3) {
				if (value.booleanValue()) {
					ret = trueString;
				}
				else {
					ret = falseString;
				}
			} else if ((value.getType() == 4)
					|| (value.getType() == 5)
					|| (value.getType() == 6)) {
				DateTime date = value.dateTimeValue();
				if (date != null) {
					if (value.getType() == 4) {
						ret = dateFormat.format(date.getTime());
					} else if (value.getType() == 5) {
						ret = dateTimeFormat.format(date.getTime());
					} else {
						ret = timeFormat.format(date.getTime());
					}
				}
				else {
					ret = nullString;
				}
			} else {
				// Other types print their text, and a null text gives an empty string, not
				// nullString.
				String text = value.stringValue();
				ret = (text == null) ? "" : text;
			}
		}
		return ret;
	}
	
	public String replace(String data, Hashtable<String, String> replacements) {
		if (data == null) {
			return null;
		}
		// Pairs go to StringUtils.change one after another, each working on the previous result,
		// in the Hashtable's enumeration order, which has no defined sequence; an empty table
		// returns data unchanged.
		Enumeration<String> keys = replacements.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = replacements.get(key);
			data = StringUtils.change(key, value, data);
		}
		return data;
	}
}
