/*
 * Keeps the accumulated name constraints of a certification path, one collection per GeneralName
 * type, and tests names against them. Each collection starts with a single-space marker meaning
 * that no constraint of that type has been seen. updateTrees merges a certificate's subtrees by
 * calling the abstract get*Result methods, which subclasses for permitted and excluded subtrees
 * implement. The check* helpers compare a candidate name with one constraint, and where they meet
 * the marker they return the caller's init flag.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.StringUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constraints found in NameConstraints Extension.
 *
 */
abstract class NameTrees {
  
  /**
   * Each set is a Stack used only through the Collection interface; updateTrees reassigns these
   * fields, so a reference read earlier may no longer be the current set.
   */
  public Collection rfc822NameSet_ = new Stack();

  public Collection dNSNameSet_;

  public Collection x400AddressSet_;

  public Collection directoryNameSet_;

  public Collection uriSet_;

  public Collection iPAddressSet_;

  // initial contents of the name sets
  public static final String rfc822Init_ = " ";
  /**
   * All markers are the same one-space string, so emptyCheck and unite, which compare against
   * rfc822Init_, recognise the marker of every name type.
   */
  public static final String dNSInit_ = " ";
  public static final String x400Init_ = " ";
  public static final String directoryNameInit_ = " ";
  public static final String uriInit_ = " ";
  public static final String iPAddressInit_ = " ";

  /**
   * user logging facility
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Every set starts holding only its marker, so emptyCheck is true for each of them until a
   * constraint of that type is merged.
   */
  public NameTrees() {
    rfc822NameSet_.add(rfc822Init_);
    dNSNameSet_ = new Stack();
    dNSNameSet_.add(dNSInit_);
    x400AddressSet_ = new Stack();
    x400AddressSet_.add(x400Init_);
    directoryNameSet_ = new Stack();
    directoryNameSet_.add(directoryNameInit_);
    uriSet_ = new Stack();
    uriSet_.add(uriInit_);
    iPAddressSet_ = new Stack();
    iPAddressSet_.add(iPAddressInit_);
  }

  /**
   * Returns an updated set of RFC822 constraints.
   * @param currentResult The set of RFC822 constraints to be updated.
   * This may be an empty Vector.
   * @param newConstraint Represents the constraint <br>
   * GeneralName type: RFC822Name<br>
   * @param init <code>true</code> if the first constraint of the actual
   * subtree is being processed, <code>false</code> else.
   * @return Collection A Vector with the combination of the parameters.
   */
  protected abstract Collection getRFC822Result(Collection currentResult,
                                               GeneralName newConstraint,
                                               boolean init);

  /**
   * Returns an updated set of DirectoryName constraints.
   * @param currentResult The set of DirectoryName constraints to be updated.
   * This may be an empty Vector.
   * @param newConstraint Represents the constraint <br>
   * GeneralName type: DirectoryName<br>
   * @param init <code>true</code> if the first constraint of the actual
   * subtree is being processed, <code>false</code> else.
   * @return Collection A Vector with the combination of the parameters.
   */
  protected abstract Collection getDNResult(Collection currentResult,
                                            GeneralName newConstraint,
                                            boolean init);

  /**
   * Returns an updated set of URI constraints.
   * @param currentResult The set of URI constraints to be updated.
   * This may be an empty Vector.
   * @param newConstraint Represents the constraint <br>
   * GeneralName type: uniformResourceIndicator<br>
   * @param init <code>true</code> if the first constraint of the actual
   * subtree is being processed, <code>false</code> else.
   * @return Collection A Vector with the combination of the parameters.
   */
  protected abstract Collection getURIResult(Collection currentResult,
                                             GeneralName newConstraint,
                                             boolean init);

  /**
   * Returns an updated set of DNS constraints.
   * @param currentResult The set of DNS constraints to be updated.
   * This may be an empty Vector.
   * @param newConstraint Represents the constraint <br>
   * GeneralName type: dNSName<br>
   * @param init <code>true</code> if the first constraint of the actual
   * subtree is being processed, <code>false</code> else.
   * @return Collection A Vector with the combination of the parameters.
   */
  protected abstract Collection getDNSResult(Collection currentResult,
                                             GeneralName newConstraint,
                                             boolean init);

  /**
   * Returns an updated set of IP address constraints.
   * @param currentResult The set of IP address constraints to be updated.
   * This may be an empty Vector.
   * @param newConstraint Represents the constraint <br>
   * GeneralName type: iPAddress<br>
   * @param init <code>true</code> if the first constraint of the actual
   * subtree is being processed, <code>false</code> else.
   * @return Collection A Vector with the combination of the parameters.
   */
  protected abstract Collection getIPResult(Collection currentResult,
                                            GeneralName newConstraint,
                                            boolean init);

  /**
   * Processes one subtree as needed for permitted subtrees and its refinements.
   */
  public boolean updateTrees(GeneralSubtree[] subtree, boolean critical, TransactionId tid) {
    // The class check only chooses the word used in log messages; the merge itself is the same for
    // permitted and excluded trees.
    String substitutionString = "permitted";
    if(this instanceof ExcludedSubtrees) {
      substitutionString = "excluded";
    }
    
    log_.debug(tid, subtree.length+" "+substitutionString+" constraints included ...", null);

    // the name types whose first constraint of this certificate has been processed:
    // every constraint of a name type narrows the earlier certificates' constraints,
    // and the results for the constraints of that type are united
    int typesSeen = 0;
    // The snapshots are taken once, before any set is reassigned in the loop, and each call gets a
    // fresh copy of its snapshot, so a result never sees changes made by an earlier constraint of
    // the same certificate or by another call.
    Collection[] before = { new Vector(rfc822NameSet_), new Vector(dNSNameSet_), new Vector(directoryNameSet_),
                            new Vector(uriSet_), new Vector(iPAddressSet_) };
    
    // iterate through all constraints found in the NameConstraints extension;
    // base distances other than the default are not supported
    for(int i=0; i<subtree.length; i++) {

      GeneralSubtree currentConstraint = subtree[i];
      
      String messg = " Rejecting certificate.";
      // For a non-critical extension an unsupported base distance is only logged; no return
      // follows, so the constraint is still merged as if its distance were the default.
      if(!critical) messg = " Ignoring.";
      
      // only the default base distance (minimum=0, maximum=undefined)
      // is supported
      if (currentConstraint.getMinimum() != 0) {
        log_.info(tid, "Minimum base distance != 0 not supported." + messg, null);
        if(critical) {
          return false;
        }
      }

      if(currentConstraint.getMaximum() != -1) {
        log_.info(tid, "Maximum base distance not supported." + messg, null);
        if(critical) {
          return false;
        }
      }

      GeneralName constraintName = currentConstraint.getBase();
      // One bit per GeneralName type records what this call has already merged; with two dNSName
      // constraints, the first replaces dNSNameSet_ with its result and the second is united into
      // that result.
      boolean certificateChanged = (typesSeen & (1 << constraintName.getType())) == 0;
      typesSeen |= 1 << constraintName.getType();
      
      log_.debug(tid, "Constraint number "+(i+1)+": "+constraintName.getName(), null);
      
      // x400Address and any other type fall to the default branch and are only logged, so their
      // sets keep their marker.
      switch(constraintName.getType()) {
        case GeneralName.rfc822Name:
          // init is always true here, because each result is computed against the snapshot from
          // before this certificate, as for a subtree's first constraint.
          rfc822NameSet_ = unite(rfc822NameSet_, getRFC822Result(new Vector(before[0]), constraintName, true), certificateChanged);
          break;
        case GeneralName.dNSName:
          dNSNameSet_ = unite(dNSNameSet_, getDNSResult(new Vector(before[1]), constraintName, true), certificateChanged);
          break;
        case GeneralName.directoryName:
          directoryNameSet_ = unite(directoryNameSet_, getDNResult(new Vector(before[2]), constraintName, true), certificateChanged);
          break;
        case GeneralName.uniformResourceIdentifier:
          uriSet_ = unite(uriSet_, getURIResult(new Vector(before[3]), constraintName, true), certificateChanged);
          break;
        case GeneralName.iPAddress:
          iPAddressSet_ = unite(iPAddressSet_, getIPResult(new Vector(before[4]), constraintName, true), certificateChanged);
          break;
        default :
          log_.debug(tid,  
                          "Invalid GeneralName type in the " + substitutionString + " subtree:\n" +
                          constraintName + ", " + this.toString(),
                          null);
      }
    }
    log_.debug(tid, substitutionString+"Subtrees after processing "+substitutionString+" constraints:\n"+this.toString(), null);

    // Only an unsupported base distance in a critical extension yields false; unknown name types
    // do not.
    return true;
  }

  /**
   * Returns the result for the first constraint of a name type in a certificate, else the set
   * united with the result (an init marker gives way to the other side).
   */
  private static Collection unite(Collection set, Collection result, boolean first) {
    // Example: with first false, a set {a} and a result {a, b} give {a, b}; with first true, or a
    // set holding only the marker, the result replaces the set entirely. The marker is never
    // copied in from the result, and the set passed in is changed in place.
    if (first || emptyCheck(set)) {
      return result;
    }
    for (Iterator it = result.iterator(); it.hasNext(); ) {
      Object constraint = it.next();
      if (!set.contains(constraint) && !rfc822Init_.equals(constraint)) {
        set.add(constraint);
      }
    }
    return set;
  }

  /**
   * Checks whether a RFC822 address is affected by a constraint.
   * @param emailAddr the email address to be found in a NameTree.
   * @param host The host of the emailAddr.
   * @param constraint A possible constraint.
   * @exception IllegalArgumentException Thrown if the email address has a wrong
   * syntax.
   */
  protected boolean checkRFC822Constraint(String emailAddr, String host, String constraint, boolean init) {
    // The '@' test runs first, so a malformed address throws even when the constraint is the
    // marker.
    if(emailAddr.indexOf("@") == -1) {
      throw new IllegalArgumentException("Could not apply name constraint to \"" +
                                emailAddr + "\". Not a valid email address.");
    }

    // The marker has no name to compare with, so the caller's init flag is the answer.
    if(constraint.equals(rfc822Init_)) { // only primary constraint, but name tree empty

      return init;

    } else { // real name tree constraint

      // A constraint containing '@' must equal the whole address; otherwise only the host part
      // given by the caller is compared, and emailAddr is no longer used.
      if(constraint.indexOf('@') != -1) { // whole RFC822 email address contained

        return emailAddr.equals(constraint);

      } else { // only host contained or DNS contained

        return checkRFC822Host(host, constraint);

      }
    }
  }

  /**
   * Checks whether the host of a RFC822 name is affected by a constraint.
   */
  protected boolean checkRFC822Host(String host, String constraint) {
    // Example: host mail.example.com matches .example.com but example.com does not; a constraint
    // without the leading dot must equal the host exactly, so mail.example.com does not match
    // example.com.
    if(constraint.startsWith(".")) { // sub domain constraints

      return host.endsWith(constraint);

    } else { // only host name

      return host.equals(constraint);
    }
  }

  /**
   * Checks whether a DNS name is affected by a constraint.
   */
  protected boolean checkDNSConstraint(String dns, String constraint, boolean init) {

    if(constraint.equals(dNSInit_)) { // only primary constraint
      return init;
    }

    // A constraint made of a single dot matches every DNS name.
    if(constraint.equals(dNSInit_) || constraint.equals(".")) { // all hosts of the domain may be contained in the tree

      return true;

    } else { // real constraint

      // All comparisons here are case-sensitive String operations, so names that differ only in
      // letter case do not match.
      if(constraint.startsWith(".")) { // strict subdomain

        return dns.endsWith(constraint);

      } else { // exact match or subdomain

        if(dns.equals(constraint)) { // exact match

          return true;

        } else { // maybe subdomain

          constraint = "." + constraint; // build a strict subdomain

          return dns.endsWith(constraint);

        }
      }
    }
  }

  /**
   * Checks whether a URI is affected by a constraint.
   *
   * @param uri uniformResourceIdentifier
   * @param constraint Constraint in the form of a hostname, may contain "*".
   * @return <code>true</code> if the uri is covered by the constraint
   */
  protected boolean checkURIConstraint(String uri, String constraint) {
    // substitute wildcards with regular expression
    String regEx = null;

    // replace all '.' -> '\.'
    constraint = StringUtil.replaceAll(constraint, ".", "\\.");

    // replace unknown substring '*' -> '.*'
    constraint = StringUtil.replaceAll(constraint, "*", ".*");

    if(constraint.startsWith("\\.")) {

      // constraint starting with "." allows subdomains;
      // end after ":" or "/" or end of string
      regEx = "(([a-z][0-9][.])*|^)" + constraint + "([:/]|$)";

    } else { // no subdomains allowed

      // start of host is preceeded by "/", ":" or "@" or beginning of string
      // end after ":" or "/" or end of string
      regEx = "([/:@]|^)" + constraint + "([:/]|$)";

    }


    // The pattern is compiled on every call and is case-sensitive.
    Pattern p = Pattern.compile(regEx);

    Matcher m = p.matcher(uri);

    // find searches anywhere in the URI, so the anchors in the pattern are what tie the constraint
    // to a host boundary.
    return m.find();
  }

  
  /**
   * Checks whether an IP address is affected by a constraint.
   * Supports IPv4 and IPv6 addresses.
   */
  protected boolean checkIPAddressConstraint(String ipString, String ipConstraint) {

    // Each string is tried as IPv4 first and as IPv6 only when that fails; if either the
    // constraint or the address is neither, the answer is false, in permitted and excluded trees
    // alike.
    AbstractIpHolder constIpHolder = new Ipv4Holder(ipConstraint);
    
    //check if it is a valid IPv4 address
    if(!constIpHolder.isValidIpv4Address()){
      constIpHolder = new Ipv6Holder(ipConstraint);
      //check if it is a valid IPv6 address
      if(!constIpHolder.isValidIpv6Address()){
        return false;
      }
    }
        
    AbstractIpHolder certIpHolder = new Ipv4Holder(ipString);
    if(!certIpHolder.isValidIpv4Address()){
      certIpHolder = new Ipv6Holder(ipString);
      if(!certIpHolder.isValidIpv6Address()){
        return false;
      }
    }
    
    // Whether the address lies inside the constraint's range is decided by isSubordinate of the
    // address holder.
    return certIpHolder.isSubordinate(constIpHolder);
  }
  

  
  /**
   * Checks whether a DN is affected by a tree of constraints.
   */
  protected boolean checkDNConstraint(Name dn, Collection originalConstraints) {
    // originalConstraints must be a Vector whose elements are Vectors of RDN objects, or the casts
    // below throw ClassCastException. Popping a stack yields a constraint's RDNs from last to
    // first, and they are compared with the DN's RDNs from first onward, so this is a prefix test:
    // the constraint [C, B, A] matches a DN whose elements begin A, B, C, even when more follow.
    boolean match = true;

    // copy the constraints into stacks, reversing the order of the
    // constraints and of the RDNs within each constraint
    Vector tmpVector = (Vector)originalConstraints;
    Collection constraints = new Stack();
    for(int i = tmpVector.size() - 1; i>=0; i--){
      Vector tmpTmpVector = (Vector)tmpVector.elementAt(i);
      Stack dstStack = new Stack();
      for(int ii = 0; ii < tmpTmpVector.size(); ii++){
        dstStack.push(tmpTmpVector.elementAt(ii));
      }
      constraints.add(dstStack);
    }
    
    // An empty subject name passes any permitted tree but is tested normally against an excluded
    // tree.
    if(dn.isEmpty() && this instanceof PermittedSubtrees) { 
      return true; // empty subjectName encountered!

    } else {

      // if the first elements of DN and Constraint are equal,
      // but there are more element contained in the constraint, it cannot
      // result in a match.

      // tests against possible NULL contents in constraints Collection
      Iterator stackIter = constraints.iterator();
      // With no constraints at all the answer is false.
      if(!stackIter.hasNext()) {
        if(constraints.size() == 0) {
          return false;
        }
      }

      // traverse NameConstraints
      Stack conStack;
      Enumeration dnElements;
      while(stackIter.hasNext()) {
        dnElements = dn.elements();

        conStack = (Stack) stackIter.next();
        // match is reset for each constraint, and a constraint with no RDNs leaves it true, so
        // such a constraint matches every DN.
        match = true; // that's the first positive indication

        // traverse Names
        while(!conStack.isEmpty()) {
          // copy and comparison
          RDN dnRdn = null, conRdn = null;
          if(dnElements.hasMoreElements()) dnRdn = (RDN) dnElements.nextElement();
          else {match = false; // DN shorter than constraint -> cannot match
          break;}
          conRdn = (RDN) conStack.pop();

          // attention: relies on RDN.equals(Object o);
          if(!dnRdn.equals(conRdn)) match = false;
          if(!match) break;

        } // end while -> try other filter strings

        if(match) return true;

      } // no more NameConstraints -> no match

    } // end else
    
    return false;
  }

  /**
   * Helper method to check whether this tree contains only empty contents.
   */
  public static boolean emptyCheck(Collection set) {
    // Only a set holding exactly the marker counts as empty; an empty collection, or the marker
    // alongside real constraints, gives false.
    if(set.contains(rfc822Init_) && set.size() == 1) {
      return true;
    }
    return false;
  }

  /**
   * Detail information about this tree.
   */
  protected abstract void nameSetToString(String nameType,
                                          StringBuffer result,
                                          Collection nameSet,
                                          String compare);

  /**
   * Detail information about this tree.
   */
  public String toString() {
    // Each name type is appended in a fixed order through the subclass's nameSetToString.
    StringBuffer sb = new StringBuffer();

    nameSetToString("rfc822Name", sb, rfc822NameSet_, rfc822Init_);
    nameSetToString("dNSName", sb, dNSNameSet_, dNSInit_);
    nameSetToString("x400Address", sb, x400AddressSet_, x400Init_);
    nameSetToString("directoryName", sb, directoryNameSet_, directoryNameInit_);
    nameSetToString("URI", sb, uriSet_, uriInit_);
    nameSetToString("iPAddress", sb, iPAddressSet_, iPAddressInit_);

    // The last appended character is dropped, which assumes nameSetToString appended at least one;
    // with an empty buffer, setLength(-1) throws.
    sb.setLength(sb.length() - 1);

    return sb.toString();
  }
}
