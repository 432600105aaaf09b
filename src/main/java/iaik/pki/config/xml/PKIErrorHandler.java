/*
 * SAX callback that sets how strict parsing is: warnings are logged and parsing goes on, while
 * errors and fatal errors are logged and rethrown, which aborts the parse with that same
 * exception. All three messages share the position text built by describe, and all go to one
 * static log obtained when the class loads.
 */
package iaik.pki.config.xml;

import iaik.logging.Log;
import iaik.logging.LogFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for parsing PKI configurations and profiles. Errors (e.g. schema validation
 * failures) and fatal errors are thrown, so the document is rejected; warnings are only logged.
 */
class PKIErrorHandler implements ErrorHandler
{
  /** Our logger */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Logs the warning and goes on.
   *
   * @param e the warning
   */
  public void warning(SAXParseException e) {
    log_.warn(null, "Warning while parsing PKI XML document: " + describe(e), null);
  }

  /**
   * Rejects the document.
   *
   * @param e the error
   * @throws SAXException always, the given exception
   */
  public void error(SAXParseException e) throws SAXException {
    log_.error(null, "Error while parsing PKI XML document: " + describe(e), null);
    throw e;
  }

  /**
   * Rejects the document.
   *
   * @param e the fatal error
   * @throws SAXException always, the given exception
   */
  public void fatalError(SAXParseException e) throws SAXException {
    log_.error(null, "Fatal error while parsing PKI XML document: " + describe(e), null);
    throw e;
  }

  /**
   * Line and column come from the parser and are -1 when it cannot tell the position.
   */
  private static String describe(SAXParseException e) {
    return "line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
  }
}
