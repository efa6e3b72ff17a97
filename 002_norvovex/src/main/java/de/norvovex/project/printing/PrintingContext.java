/*
 * Holds the application, print type and document of one printing run, and formats dates for
 * templates. The three format overloads chain from Value to DateTime to java.util.Date, and a null
 * at any step yields an empty string instead of a formatted date.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ObjectUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintingContext {

	private Application application;
	private Type type;
	private Document document;

	/**
	 * The type of printing we are doing.
	 *
	 */
	public enum Type {

		Invoice, Credit, DeliveryNote, Reminder, Offer, Confirmation, Order
	}

	/**
	 * Constructor
	 *
	 * @param application
	 * @param type
	 * @param document
	 */
	public PrintingContext(final Application application, final Type type, final Document document) {

		this.application = application;
		this.type = type;
		this.document = document;
	}

	/**
	 * @return the type
	 */
	public Type getType() {

		return type;
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {

		return document;
	}

	/**
	 * @return the application
	 */
	public Application getApplication() {

		return application;
	}

	public String format(final Value date, final String pattern) {

		if (ObjectUtils.isNotNull(date)) {
			return format(date.dateTimeValue(), pattern);
		}
		else {
			return "";
		}
	}

	public String format(final DateTime date, final String pattern) {

		if (ObjectUtils.isNotNull(date)) {
			return format(date.getTime(), pattern);
		}
		else {
			return "";
		}
	}

	/**
	 * A new SimpleDateFormat is built on each call with the default locale, so no formatter is
	 * shared between threads, and an invalid pattern throws IllegalArgumentException. For the
	 * pattern dd.MM.yyyy the result is day, month and year separated by dots.
	 */
	public String format(Date date, final String pattern) {

		if (date != null) {
			DateFormat format = new SimpleDateFormat(pattern);
			return format.format(date);
		}
		else {
			return "";
		}
	}
}
