/*
 * Builds a PKIProfile from an XML profile read from a stream. getPKIProfile first finds the schema
 * location in a system property or else a class path resource, then has the inherited readDocument
 * parse the stream with it. It then runs XPath queries, qualified with the root element's
 * namespace prefix, to pick out the trust store, the Common settings, the Policy settings and the
 * per-URI revocation ages. Each setting that is found is copied onto a DefaultPKIProfile, and an
 * absent element leaves that profile's own value in place. readTrustStore supplies the trust store
 * the profile is constructed with, so it runs before any setting is read.
 */
package iaik.pki.config.xml;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIProfile;
import iaik.pki.config.ParserException;
import iaik.pki.config.ProfileLoader;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This <code>XMLProfileLoader</code> is a profile reader for
 * the xml-Format.<br>
 * The XML-Document is parsed from the InputStream passed to
 * {@link #getPKIProfile(TransactionId, InputStream)}.
 * Subsequently the PKIProfile is read from this document.
 *
 */
public class XMLProfileLoader extends AbstractXMLLoader
implements ProfileLoader {
    /**
     * Class path resource name of the bundled schema, used only when the pki.schemaLocation system
     * property is not set.
     */
    public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";
    /**
     * One logger shared by all instances; it is protected, so subclasses log through it too.
     */
    protected static Log               log_ =
    LogFactory.getLog("pki");

    /**
     * @return xml - the string <code>xml</code> to identify this <code>
     *         ProfileLoader</code>
     */
    public String getType()   {
        return "xml";
    }

    /**
     * Creates a new <code>PKIProfile</code> object.
     * @param tid a <code>TransactionId</code> value so identify a context
     * @param is an <code>InputStream</code> from which the xml-profile file is
     * parsed.
     * @exception ParserException if the profile cannot be read
     * @return a <code>PKIProfile</code> object which was created from the profile
     *         read from <code>is</code>.
     */
    public PKIProfile getPKIProfile(TransactionId tid, InputStream is)
    throws ParserException   {
      // The system property takes precedence over the class path resource, and it is read on every
      // call, so changing it affects the next load.
      String profileLocation= System.getProperty("pki.schemaLocation");
      if (profileLocation!=null) {
        log_.debug(tid, "Ok, PKI schemaLocation found in System properties.", null);
      }
      if (null==profileLocation) {
        // then, try to get PKI schema from the class path resources
        ClassLoader cl= XMLConfigLoader.class.getClassLoader();
        // A missing resource yields a null URL, which leaves the location null and leads to the
        // exception below.
        URL schemaUrl= cl.getResource(PKI_SCHEMA);
        profileLocation= (schemaUrl!=null)?schemaUrl.toExternalForm():null;
        if (profileLocation!=null) {
          log_.debug(tid, "Ok, PKI schemaLocation found in resources.", null);
        }
      }
      // With no schema location from either source, loading fails before the stream is read at
      // all.
      if (null==profileLocation) {
        throw new ParserException("PKI Configuration Schemalocation not " +
            "defined. Define first system parameter \"pki.schemaLocation\" using " +
            "System.setProperty(String, String) or via -D option of the VM.", null,
            "XMLProfileLoader:3");
      }
      // The string pairs the namespace URI with the schema location, separated by a space, as in
      // an XML schemaLocation value, and readDocument receives it with the stream.
      Document doc= readDocument(is, "http://www.iaik.tugraz.at/namespace/pki/20041109# " +
          profileLocation);
      try  {
        // The root element's prefix qualifies every path step, so the queries match whatever
        // prefix the document declares on its root; a null prefix becomes the empty string.
        String prefix = doc.getDocumentElement().getPrefix();
        prefix = (prefix==null)?"":prefix;
        String root = "/"+prefix+":PKIProfile/";
        String common = root+prefix+":Common/";
        String policy = root+prefix+":Policy/";
        Node autoAddCertificatesNode;
        Node useAIANode;
        Node globalMaxNode;
        Node revocationCheckingNode;
        Node initialPolicyMappingInhibitNode;
        Node initialExplicitPolicyInhibitNode;
        Node initialAnyPolicyInhibitNode;
        Node policyProcessingNode;
        Node nameConstraintsNode;
        Node ocspNode;
        NodeList initialPolicySetList;
        log_.debug(tid, "Reading xml profile.", null);
        // The trust store is read first because DefaultPKIProfile takes it in its constructor;
        // readTrustStore returns null when none of the three trust store elements is present.
        DefaultPKIProfile profile = new DefaultPKIProfile(readTrustStore(tid, doc));
        // Autoaddcertificates processing setting.
        autoAddCertificatesNode = XPathAPI.selectSingleNode(doc, common + prefix+":AutoAddCertificates/@value");
        if (autoAddCertificatesNode != null) {
          log_.debug(tid, "Found autoaddcertificate setting in xml profile with value: " +
              readBoolean(autoAddCertificatesNode.getNodeValue()), null);
          // The boolean is mapped to an int: true gives 2 and false gives 0.
          profile.setAutoAddCertificates(readBoolean(autoAddCertificatesNode.getNodeValue())?2:0);
        }
        // AIA processing setting.
        useAIANode = XPathAPI.selectSingleNode(doc, common + prefix+":UseAuthorityInfoAccess/@value");
        if (useAIANode != null) {
          log_.debug(tid, "Found AIA setting in xml profile with value: " +
              readBoolean(useAIANode.getNodeValue()), null);
          profile.setUseAuthorityInfoAccess(readBoolean(useAIANode.getNodeValue()));
        }
        // Global max revocation processing setting.
        globalMaxNode = XPathAPI.selectSingleNode(doc, common + prefix+":GlobalMaxRevocationAge/@value");
        if (globalMaxNode != null) {
          log_.debug(tid, "Found global max revocation setting in xml profile with value: " +
              readLong(globalMaxNode.getNodeValue()), null);
          profile.setMaxRevocationAge(readLong(globalMaxNode.getNodeValue()));
        }
        // Service order processing setting.
        NodeList serviceOrders = XPathAPI.selectNodeList(doc,
            common+prefix+":ServiceOrder/"+prefix+":Item");
        // An empty or absent ServiceOrder leaves the profile's order untouched, rather than
        // setting an empty array.
        if (serviceOrders.getLength() > 0) {
          String[] service = new String[serviceOrders.getLength()];
          for (int i = 0; i < serviceOrders.getLength(); i++) {
            // The text of each Item, without comments and surrounding blanks.
            service[i] = serviceOrders.item(i).getTextContent().trim();
          }
          log_.debug(tid, "Found service order in xml profile: " + Arrays.asList(service), null);
          // The array keeps the document order of the Items, duplicates included.
          profile.setPreferredServiceOrder(service);
        }
        // OCSP hash algorithm processing setting.
        ocspNode = XPathAPI.selectSingleNode(doc, common + prefix+":OCSPRequestHashAlgorithm/@value");
        if (ocspNode != null) {
          try {
            log_.debug(tid, "Found ocsp hash algorithm in xml profile: " + ocspNode.getNodeValue(), null);
            // The attribute text is resolved to an algorithm by name, and an unknown name becomes
            // a ParserException that aborts the whole load.
            profile.setOCSPRequestHashAlgorithm(AlgorithmID.getAlgorithmID(ocspNode.getNodeValue()));
          }
          catch(NoSuchAlgorithmException e) {
            throw new ParserException("No such algorithm.", e, "PlainProfileLoader:1");
          }
        }
        // Policy processing setting.
        policyProcessingNode = XPathAPI.selectSingleNode(doc, common + prefix+":PolicyProcessing/@value");
        if (policyProcessingNode != null) {
          log_.debug(tid, "Found policy processing setting in xml profile with value: " +
              readBoolean(policyProcessingNode.getNodeValue()), null);
          profile.setPolicyProcessing(readBoolean(policyProcessingNode.getNodeValue()));
        }
        // Name constraints processing setting.
        nameConstraintsNode = XPathAPI.selectSingleNode(doc, common + prefix+":NameConstraintsProcessing/@value");
        if (nameConstraintsNode != null) {
          log_.debug(tid, "Found name constraints processing setting in xml profile with value: " +
              readBoolean(nameConstraintsNode.getNodeValue()), null);
          profile.setNameConstraintsProcessing(readBoolean(nameConstraintsNode.getNodeValue()));
        }
        revocationCheckingNode = XPathAPI.selectSingleNode(doc, common + prefix+":RevocationChecking/@value");
        if (revocationCheckingNode != null) {
          log_.debug(tid, "Found revocation checking processing setting in xml profile with value: " +
              readBoolean(revocationCheckingNode.getNodeValue()), null);
          profile.setRevocationChecking(readBoolean(revocationCheckingNode.getNodeValue()));
        }
        // policy settings
        // initial policy set
        initialPolicySetList = XPathAPI.selectNodeList(doc,
            policy+prefix+":InitialPolicySet/"+prefix+":Item");
        if (initialPolicySetList.getLength() > 0) {
          String[] asArray = new String[initialPolicySetList.getLength()];
          for (int i = 0; i < initialPolicySetList.getLength(); i++) {
            // The text of each Item, without comments and surrounding blanks.
            asArray[i] = initialPolicySetList.item(i).getTextContent().trim();
          }
          log_.debug(tid, "Found initial policy set in xml profile: " + Arrays.asList(asArray), null);
          // The set drops order and duplicates: Items "1.2.3" and " 1.2.3 " both trim to "1.2.3"
          // and yield a single entry.
          profile.setInitialPolicySet(new HashSet<String>(Arrays.asList(asArray)));
        }
        // initial policy mapping inhibit
        initialPolicyMappingInhibitNode = XPathAPI.selectSingleNode(doc, policy + prefix+":InitialPolicyMappingInhibit/@value");
        if (initialPolicyMappingInhibitNode != null) {
          log_.debug(tid, "Found initial policy mapping inhibit setting in xml profile with value: " +
              readBoolean(initialPolicyMappingInhibitNode.getNodeValue()), null);
          profile.setInitialPolicyMappingInhibit(readBoolean(initialPolicyMappingInhibitNode.getNodeValue()));
        }
        // initial explicit policy inhibit
        initialExplicitPolicyInhibitNode = XPathAPI.selectSingleNode(doc, policy + prefix+":InitialExplicitPolicy/@value");
        if (initialExplicitPolicyInhibitNode != null) {
          log_.debug(tid, "Found initial explicit policy inhibit setting in xml profile with value: " +
              readBoolean(initialExplicitPolicyInhibitNode.getNodeValue()), null);
          profile.setInitialExplicitPolicy(readBoolean(initialExplicitPolicyInhibitNode.getNodeValue()));
        }
        // initial any policy inhibit
        initialAnyPolicyInhibitNode = XPathAPI.selectSingleNode(doc, policy + prefix+":InitialAnyPolicyInhibit/@value");
        if (initialAnyPolicyInhibitNode != null) {
          log_.debug(tid, "Found initial any policy inhibit setting in xml profile with value: " +
              readBoolean(initialAnyPolicyInhibitNode.getNodeValue()), null);
          profile.setInitialAnyPolicyInhibit(readBoolean(initialAnyPolicyInhibitNode.getNodeValue()));
        }

        // generate revocation information max age entry list
        NodeList list = XPathAPI.selectNodeList(doc, root+prefix+":MaxRevocationAge");
        if (list.getLength()>0) {
          Element mr;
          for (int i=0; i<list.getLength(); i++) {
            // The path selects only elements, so the cast holds for each node in the list.
            mr= (Element) list.item(i);
            log_.debug(tid, "Found max revocation entry in xml profile: uri=" +
                mr.getAttribute("uri") + "  value=" +
                mr.getAttribute("value"), null);
            // Every entry is handed on as it is found, so duplicate URIs reach the profile once
            // per entry, in document order.
            profile.setMaxRevocationAge(mr.getAttribute("uri"),
                readLong(mr.getAttribute("value")));
          }
        }
        return profile;
      }
      catch(TransformerException e)  {
        // Only XPath failures are wrapped here; failures from readDocument happen before this try
        // block and propagate on their own.
        throw new ParserException("Error while reading XML profile.", e, "XMLProfileLoader:0");
      }
    }

    /**
     * Looks for a DataBaseTrustStore, then a DirectoryTrustStore, then a MemoryTrustStore under
     * the root, and returns a profile for the first one found. If a document holds both a database
     * and a memory store, the database store is used and the other is ignored. The type string
     * passed on is "database", "directory" or "memory", taken from which element matched.
     */
    private TrustStoreProfile readTrustStore(TransactionId tid, Document doc) throws TransformerException {
      // The prefix is derived the same way as in getPKIProfile, so both build matching paths.
      String prefix = doc.getDocumentElement().getPrefix();
      prefix = (prefix==null)?"":prefix;
      String pkiProfile = "/"+prefix+":PKIProfile/";
      Node trustStore = XPathAPI.selectSingleNode(doc, pkiProfile + prefix+":DataBaseTrustStore");
      if (trustStore!=null) {
        log_.debug(tid, "Found database truststore in xml profile.", null);
        return new DefaultTrustStoreProfile(((Element)trustStore).getAttribute("id"),
            "database", ((Element)trustStore).getAttribute("uri"));
      }
      trustStore = XPathAPI.selectSingleNode(doc, pkiProfile + prefix+":DirectoryTrustStore");
      if (trustStore!=null) {
        log_.debug(tid, "Found directory truststore in xml profile.", null);
        return new DefaultTrustStoreProfile(((Element)trustStore).getAttribute("id"),
            "directory", ((Element)trustStore).getAttribute("uri"));
      }
      trustStore = XPathAPI.selectSingleNode(doc, pkiProfile + prefix+":MemoryTrustStore");
      if (trustStore!=null) {
        log_.debug(tid, "Found memory truststore in xml profile.", null);
        // A memory store has no uri attribute read, so null is passed in its place.
        return new DefaultTrustStoreProfile(((Element)trustStore).getAttribute("id"),
            "memory", null);
      }
      // With none of the three elements present, null is returned, and the profile is constructed
      // with it.
      return null;
    }
}
