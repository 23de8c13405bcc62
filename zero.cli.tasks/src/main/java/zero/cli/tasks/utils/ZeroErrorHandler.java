/*
 * Collects SAX parse problems instead of throwing them. Each callback logs the exception at FINER
 * and appends it to its own list, so this handler never aborts a parse. After parsing, the caller
 * checks the is* flags or reads the lists.
 */
package zero.cli.tasks.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import zero.core.logging.LogHelper;

public class ZeroErrorHandler extends DefaultHandler {

	private final static String CLASS_NAME = ZeroErrorHandler.class
			.getCanonicalName();
	private final static Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * The getters return these live lists, and they are protected, so anything a caller or
	 * subclass adds to them changes what the is* methods report.
	 */
	protected List<SAXParseException> fatalSaxParseException = new ArrayList<SAXParseException>();
	protected List<SAXParseException> errorSaxParseException = new ArrayList<SAXParseException>();
	protected List<SAXParseException> warningSaxParseException = new ArrayList<SAXParseException>();

	public ZeroErrorHandler() {
		super();
	}
	
	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// Log the error
		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, "fatalError", exception
					.getMessage(), exception);
		}
		// Not rethrown here, so whether parsing goes on after a fatal error is left to the parser.
		fatalSaxParseException.add(exception);
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		// Log the error
		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, "error", exception
					.getMessage(), exception);
		}
		errorSaxParseException.add(exception);
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		// Log the warning
		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, "warning", exception
					.getMessage(), exception);
		}
		warningSaxParseException.add(exception);
	}

	/**
	 * True once at least one recoverable error has been recorded; fatal errors and warnings are
	 * tracked in their own lists.
	 */
	public boolean isError()	{		
		return errorSaxParseException.size() != 0;
	}
	public boolean isFatalError()	{		
		return fatalSaxParseException.size() != 0;
	}
	public boolean isWarning(){
		return warningSaxParseException.size() != 0;
	}
	
	public List<SAXParseException> getFatalSaxParseException() {
		return fatalSaxParseException;
	}

	public List<SAXParseException> getErrorSaxParseException() {
		return errorSaxParseException;
	}

	public List<SAXParseException> getWarningSaxParseException() {
		return warningSaxParseException;
	}

	
}
