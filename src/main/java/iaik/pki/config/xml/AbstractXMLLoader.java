/*
 * Turns an input stream into a namespace-aware DOM document, validating it against a W3C XML
 * schema only when a namespace/location pair is supplied, and offers small converters from
 * attribute strings to boolean, long and int. Subclasses call readDocument first and then apply
 * the converters to values picked out of the tree; each parsing or conversion failure surfaces as
 * a ParserException carrying its own code string.
 */
package iaik.pki.config.xml;

import iaik.pki.config.ParserException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Abstract class that encapsulates parameterized XML parsing of PKI configuration 
 * and profiles
 * 
 */
abstract class AbstractXMLLoader
{
  protected static final String PKI_NS =
      "http://www.iaik.tugraz.at/namespace/pki/20041109#";

  protected static final String JAXP_SCHEMA_LANGUAGE =
      "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  protected static final String W3C_XML_SCHEMA =
      "http://www.w3.org/2001/XMLSchema";

  private static final String EXTERNAL_SCHEMA_LOCATION_PROPERTY =
      "http://apache.org/xml/properties/schema/external-schemaLocation";

  /**
   * Parses a XML document from the given stream. If a schema namespace location
   * ("namespace location" pair) is given, the document is validated against
   * that XML schema.
   */
  protected Document readDocument(InputStream is, String schemaNameSpaceLocation)
      throws iaik.pki.config.ParserException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    // Validation is switched on only together with the schema attributes set further down; with a
    // null location the document is checked for well-formedness alone.
    if (schemaNameSpaceLocation != null) {
      factory.setValidating(true);
    }
    factory.setNamespaceAware(true);

    try {
      // do not resolve external entities declared in the document
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      if (schemaNameSpaceLocation != null) {
        factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
        // The value is passed on unchanged, so it must already be in the pair form: the namespace,
        // one space, then the schema location.
        factory.setAttribute(EXTERNAL_SCHEMA_LOCATION_PROPERTY,
            schemaNameSpaceLocation);
      }
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new PKIErrorHandler());
      return builder.parse(is);
    } catch (Exception e) {
      throw new iaik.pki.config.ParserException(e.getMessage(), e,
          "AbstractXMLLoader:0");
    }
  }
  
  protected boolean readBoolean(String boolString) {
    // Only a case-insensitive "true" gives true; null, an empty string or "yes" all give false, so
    // this conversion never fails.
    return (Boolean.valueOf(boolString)).booleanValue();
  }

  protected long readLong(String longString) throws iaik.pki.config.ParserException {
    try {
      return (Long.valueOf(longString)).longValue();
    } catch (NumberFormatException e) {
      throw new ParserException("Error while converting to long value.", e,
          "AbstractXMLLoader:1");
    }
  }

  protected int readInt(String paramName, String intString, boolean mustBePositive)
      throws iaik.pki.config.ParserException {
    try {
      int ret = (Integer.valueOf(intString)).intValue();
      // Zero passes this check; only values below zero are rejected.
      if (mustBePositive && ret < 0)
        throw new ParserException("Parameter \"" + paramName
            + "\" must not be negative.", null, "AbstractXMLLoader:2");
      return ret;
    } catch (NumberFormatException e) {
      throw new iaik.pki.config.ParserException("Error while converting to int value.", e,
          "AbstractXMLLoader:3");
    }
  }
  
  protected int readInt(String intString, int defaultValue)
      throws iaik.pki.config.ParserException {
    try {
      // Only null falls back to the default; an empty string still reaches Integer.valueOf and
      // ends in a ParserException.
      return null == intString ? defaultValue : (Integer.valueOf(intString)).intValue();
    } catch (NumberFormatException e) {
      throw new iaik.pki.config.ParserException("Error while converting to int value.", e,
          "AbstractXMLLoader:4");
    }
  }

}
