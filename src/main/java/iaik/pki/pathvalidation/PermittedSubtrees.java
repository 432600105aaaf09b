package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 *  Holds the permitted subtrees of the name constraints collected along a
 *  certification path.
 */
class PermittedSubtrees extends NameTrees
{

    /**
     *  Log for logging debug and trace messages.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * 
     * @param constraintCollection a collection, which contains no distinguished
     *                             name, one or many distinguished names.
     * 
     * @see NameTrees#getDNResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getDNResult(Collection constraintCollection, GeneralName
            generalName, boolean certificateChanged)
    {
        // Only directory names reach this method, so the general name always carries a Name.
        Name name = (Name) generalName.getName();
        // An empty DN stands for the whole name space, so the stored constraints stay as they are.
        if (name.isEmpty())
        {
            // An empty name gives no further limitations
            // for the permitted subtrees.
            return constraintCollection;
        }

        // If the collection does not contain a distinguished name yet,
        // we only add the name to the collection.
        if (emptyCheck(constraintCollection))
        {
            // The collection is cleared first so that it ends up holding exactly this one DN
            // stack.
            constraintCollection.clear();

            // We add the elements of the DN one by one on the stack, starting
            // the work with the root of the DN-tree.
            Enumeration rdns = name.elements();
            List tmpList = new ArrayList();
            Stack tmpStack = new Stack();

            // At first we read the RDNElements to a List
            while (rdns.hasMoreElements())
            {
                tmpList.add(rdns.nextElement());
            }

            // and then we add the elements to the stack, starting with the last
            // element of the List-Representation.
            ListIterator listIter = tmpList.listIterator(tmpList.size());
            // Pushing in reverse leaves the first RDN of the enumeration on top. For elements a,
            // b, c the pushes are c, b, a, so pop() returns a first, the same order in which
            // certName.elements() is read during intersection.
            while (listIter.hasPrevious())
            {
                tmpStack.push(listIter.previous());
            }
            constraintCollection.add(tmpStack);

            return constraintCollection;
        }

        // If the next added certificate does not limit the name-space further,
        // we simply can add the constraint to the available constraints.
        if (!certificateChanged)
        {
            // Here we do the same work like above.
            Enumeration rdns = name.elements();
            // A Stack is used only as a list here; add and listIterator behave as with the
            // ArrayList above.
            Stack tmpList = new Stack();
            Stack tmpStack = new Stack();

            while (rdns.hasMoreElements())
            {
                tmpList.add(rdns.nextElement());
            }

            ListIterator listIter = tmpList.listIterator(tmpList.size());
            while (listIter.hasPrevious())
            {
                tmpStack.push(listIter.previous());
            }
            // A new stack is appended beside the stored ones; no intersection is computed while
            // the certificate does not narrow the name space.
            constraintCollection.add(tmpStack);

            return constraintCollection;
        }

        //  the next certificate limits the name-space, so we must do some
        // work to get a result
        constraintCollection = intersectDNConstraints(constraintCollection,
                generalName);
        return constraintCollection;
    }

    /**
     * Intersects the distinguished names of the collection with the given name.
     *
     * @param constraintCollection the collection which contains no distinguished
     * name, one or many distinguished names.
     *
     * @param generalName the name, which should be in the resultcollection as a leaf.
     *
     * @return  a Collection which contains the intersection between the 2 subtrees.
     */
    private Collection intersectDNConstraints(Collection constraintCollection, GeneralName
            generalName)
    {
        Name name = (Name) generalName.getName();

        // iterating over the stacks inside the collection
        Iterator colIter = constraintCollection.iterator();
        while (colIter.hasNext())
        {
            // Every entry is expected to be a Stack of RDNs as built by getDNResult.
            Stack curStack = (Stack) colIter.next();

            // if the stack contains the certificate-name, the intersection
            // is the certificate-name.
            if (curStack.contains(name))
            {
                // The result holds the Name object itself rather than a stack of its RDNs, and all
                // other stored DNs are dropped.
                Collection returnCollection = new Stack();
                returnCollection.add(name);
                return returnCollection;
            }
        }
        // no stack contains the certificate-name, so every stack
        // must be intersected with it
        colIter = constraintCollection.iterator();
        Collection returnCollection = new Stack();
        while (colIter.hasNext())
        {
            Stack curStack = (Stack) colIter.next();
            // The intersection is a new stack; the entry held by the collection stays as it is.
            curStack = intersectDNConstraints(curStack, name);

            // empty stacks have not to be in the collection: a DN with no overlap leaves the
            // permitted set
            if (!curStack.empty())
            {
                returnCollection.add(curStack);
            }
        }
        return returnCollection;
    }

    /**
     * Intersects a DN given as stack of RDNs with the given name.
     *
     * @param treeStack stackList which represents a DN
     * @param certName the other Name
     * @return the stack representing the intersection, empty if there is none
     */
    private Stack intersectDNConstraints(Stack treeStack, Name certName)
    {

        // The labelled block lets an RDN mismatch jump past the rebuild step and return the
        // cleared stack.
        finished: {
            // The copy is taken before any pop so that a shorter or equal certificate DN can
            // restore the full stack. The clones are shallow, so the RDN objects are shared; the
            // given stack itself is not changed.
            Stack originalStack = (Stack) treeStack.clone();
            treeStack = (Stack) treeStack.clone();

            boolean partialMatch = false;
            boolean replaceNameOnStack = false;

            // nameCounter counts the certificate RDNs visited, including the one that finds the
            // stack already empty. stackCounter is the stack depth before popping.
            int nameCounter = 0;
            int stackCounter = treeStack.size();

            Enumeration names = certName.elements();

            // The elements of both names will be compared, beginning on the "root"
            while (names.hasMoreElements())
            {
                nameCounter++;
                // Once the stack runs out while the certificate DN still has RDNs, the certificate
                // DN is the deeper subtree.
                if (!(treeStack.empty()))
                {
                    RDN stackRdn = (RDN) treeStack.pop();
                    RDN nameRdn = (RDN) names.nextElement();

                    // RDNs are compared position by position from the top of the stack; one
                    // difference means the two subtrees are disjoint.
                    if (nameRdn.equals(stackRdn))
                    {
                        partialMatch |= true;
                    }
                    else
                    // rdN-matching fails, which means that the certificate-DN
                    // lies in another part of the DN-tree.
                    {
                        // there is no intersection, so the stack
                        // is set to an empty collection
                        treeStack.clear();
                        break finished;
                    }

                }
                else
                // The DN has reached the end, but there are some names left.
                // This means that the name is bigger than the treeStack
                // which has the result, that we must construct a new result with
                // the certificateName
                {
                    replaceNameOnStack |= true;
                    break;
                }
            }

            // Example: stack C, O, OU (3) and certificate DN C, O give nameCounter 2 < 3, so the
            // untouched copy is returned. Certificate DN C, O, OU, CN gives nameCounter 4 > 3, and
            // the stack is rebuilt from the certificate DN.
            if (partialMatch && nameCounter <= stackCounter)
            // The certificate-DN is not longer than the stack-DN and matches it
            // so far. We must set the treeStack to the info before popping,
            { // because treeStack is a subset of the certificate-DN.
                treeStack = originalStack;
            }
            else if (partialMatch && nameCounter > stackCounter)
            // the certDN includes the stack-DN and to represent a subset
            {
                // there changes must be made.
                replaceNameOnStack |= true;
            }

            // The rebuild uses the same reverse push as getDNResult, so the first RDN of certName
            // ends on top.
            if (replaceNameOnStack)
            {
                treeStack.clear();
                names = certName.elements();

                List tmpList = new ArrayList();

                while (names.hasMoreElements())
                {
                    tmpList.add(names.nextElement());
                }
                ListIterator listIter = tmpList.listIterator(tmpList.size());
                while (listIter.hasPrevious())
                {
                    treeStack.push(listIter.previous());
                }
                return treeStack;
            }
        }
        return treeStack;
    }

    /**
     * @see NameTrees#getURIResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getURIResult(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        String uri = (String) constraintName.getName();
        // Lowercasing makes every later equals, startsWith and endsWith comparison
        // case-insensitive.
        uri = uri.toLowerCase();

        // The first URI constraint added to an empty set will always be simply
        // inserted / added to the set
        if (emptyCheck(constraintSet))
        {
            constraintSet.clear();
            constraintSet.add(uri);
            return constraintSet;
        }
        if (StringUtil.isAnEmptyString(uri))
        // omitting empty strings
        {
            return constraintSet;
        }
        if (uri.equals(""))
        {
            // If the new uri is an empty string  AND  an
            // empty string is allowed inside the collection,
            // the result must be an empty constraint (an empty result)
            constraintSet.clear();
            return constraintSet;
        }

        // if we don't have a certificate with further limitations,
        // we simply need to add the constraint.
        if (!certificateChanged)
        {
            // A certificate that does not narrow the name space only widens the set by one entry.
            constraintSet.add(uri);
            return constraintSet;
        }

        // we must do something before we get a result
        constraintSet = intersectURIConstraints(constraintSet, uri);

        return constraintSet;
    }

    /**
     * Intersects the URI constraints of the set with the given URI.
     *
     * @param constraintSet set, which contains <i>the domains</i> and the
     * following expressions:
     * <pre>
     * -URIs -DNs
     * -the empty string, which forbids all URIs.
     * </pre>
     *
     * @param uri an URI, which must be intersected with all URIs
     *
     * @return a Set which contains the intersection of the new certificate-URI
     * and all URIs in the set.
     */
    private Collection intersectURIConstraints(Collection constraintSet, String uri)
    {
        Iterator colIter = constraintSet.iterator();
        while (colIter.hasNext())
        {
            String curString = (String) colIter.next();

            // Optimization when the strings (URIs)_are_equal, we have the
            // intersection.
            if (curString.equals(uri))
            {
                // When an equal constraint exists, it is the intersection, and the set is returned
                // holding only it.
                constraintSet.clear();
                constraintSet.add(uri);
                return constraintSet;
            }
        }
        // Here we have seen, that we can not simply intersect the URI.
        // This means, that we must make a full intersection() of the
        // old_URI-constraints (available_in_the_set), and the new one.
        colIter = constraintSet.iterator();
        // The results go into a new Stack that replaces the caller's collection. The original
        // collection is emptied element by element through colIter.remove().
        Collection copyConstraintSet = new Stack();
        while (colIter.hasNext())
        {
            String curString = (String) colIter.next();
            String resultString = intersectURIConstraints(curString, uri);

            // We must delete the old processed element,  and insert the
            // new result
            colIter.remove();

            // When an intersection is possible,  it has to be inserted
            if (!resultString.equals(""))
            {
                copyConstraintSet.add(resultString);
            }
        }
        // the new collection replaces the original one
        return copyConstraintSet;
    }

    /**
     * Intersects two URI constraints.
     *
     * <pre>
     * Before comparing, both URIs are prepared:
     *
     *             - when a slash follows a dot, the slash and the rest of
     *               the string are cut.
     *
     *             - one trailing slash of the tree constraint is ignored,
     *               because we must get a match with:
     *
     *                             .sub1.sub2
     *                  and
     *                             .sub1.sub2/
     * </pre>
     *
     * @param treeConst one URI, which can be shortend because of included DNs
     * or URIs (like .sub1.sub2 and .sub1.sub2/abc inside the path)
     *
     * @param certConst the new URI inside the actual certificate
     *
     * @return the intersection between the URIs, or an empty string if
     * there is none.
     */
    private String intersectURIConstraints(String treeConst, String certConst)
    {
        String originalTreeConst = treeConst;
        String originalCertConst = certConst;

        // removing the string from the first slash after a dot

        // An optimization is necessary, because we have no regular expression
        // matching.
        String[] bothConst =
        {
            treeConst, certConst
        };
        for (int i = 0; i < bothConst.length; i++)
        {
            String curString = bothConst[i];
            boolean dotOccured = false;
            for (int ii = 0; ii < curString.length(); ii++)
            {
                if (curString.charAt(ii) == '.')
                {
                    dotOccured = true;
                }
                // when a dot has been traversed in the string and the current
                // char is a slash,  the rest of the string will be discarded
                if (dotOccured && curString.charAt(ii) == '/')
                {
                    // Only the working copies are shortened; originalTreeConst and
                    // originalCertConst keep the full strings for the return values.
                    bothConst[i] = curString.substring(0, ii);
                    break;
                }
            }
        }
        treeConst = bothConst[0];
        certConst = bothConst[1];

        // One slash at the end is allowed.
        if (treeConst.charAt(treeConst.length() - 1) == '/')
        {
            treeConst = treeConst.substring(0, treeConst.length() - 1);
        }

        // A longer tree constraint that ends with the certificate domain (starting with '.')
        // lies inside it, so the full original tree string is returned.
        if (treeConst.length() > certConst.length())
        {
            if (certConst.startsWith(".") && treeConst.endsWith(certConst))
            {
                return originalTreeConst;
            }
        }
        else if (treeConst.length() < certConst.length())
        {
            // The reverse case: a longer certificate constraint that ends with the tree domain
            // (starting with '.') is the narrower one.
            if (treeConst.startsWith("."))
            {
                if (certConst.endsWith(treeConst))
                {
                    return originalCertConst;
                }
            }
        }
        // In this branch the cut and trimmed treeConst is returned, not the original string.
        if (checkURIConstraint(certConst, treeConst))
        {
            return treeConst;
        }
        else
        {
            // The empty string signals "no intersection" to the caller.
            return "";
        }
    }

    /**
     * Computes the permitted DNS names for the given constraint.
     *
     * @param constraintSet the constraint
     * @param constraintName the new domainConstraint
     * @param certificateChanged
     *
     * @return the intersection between the tree- and the domainConstraint
     */
    @Override
    protected Collection getDNSResult(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        String dns = (String) constraintName.getName();
        // Lowercasing makes DNS comparisons case-insensitive.
        dns = dns.toLowerCase();

        if (emptyCheck(constraintSet))
        // inserting the first_element
        {
            constraintSet.clear();
            constraintSet.add(dns);
            return constraintSet;
        }
        if (StringUtil.isAnEmptyString(dns))
        {
            return constraintSet;
        }
        if (dns.equals(""))
        {
            // |-----------------------------------------------------------|
            // | If the new dns is an empty string  AND  an                |
            // | empty string is allowed inside the collection,            |
            // | the result must be an empty constraint (an empty result)  |
            // |-----------------------------------------------------------|
            constraintSet.clear();
            return constraintSet;
        }

        // if we don't have a certificate with further limitations,
        // we simply must add the constraint.
        if (!certificateChanged)
        {
            constraintSet.add(dns);
            return constraintSet;
        }

        // we must do something before we get a result
        constraintSet = intersectDNSConstraints(constraintSet, dns);
        return constraintSet;
    }

    /**
     * Intersects the DNS constraints of the set with the given DNS name.
     */
    private Collection intersectDNSConstraints(Collection constraintSet, String dns)
    {
        // iterating over the strings inside the collection
        Iterator colIter = constraintSet.iterator();
        while (colIter.hasNext())
        {
            String curString = (String) colIter.next();

            // if a constraint is equal to the new name,
            // it is the intersection
            if (curString.equals(dns))
            {
                // An equal constraint replaces the whole set with a new Stack holding only this
                // name.
                Stack returnSet = new Stack();
                returnSet.push(dns);
                return returnSet;
            }
        }
        // no constraint equals the new name, so the containment
        // must be checked against every constraint
        colIter = constraintSet.iterator();
        Stack returnSet = new Stack();
        while (colIter.hasNext())
        {
            String curString = (String) colIter.next();

            // when the constraint contains the new name, the new name
            // is the intersection
            if (checkDNSConstraint(dns, curString, false))
            {
                returnSet.push(dns);
            }
            // when the new name contains the constraint, the constraint
            // is the intersection; otherwise they do not intersect
            else if (checkDNSConstraint(curString, dns, false))
            {
                returnSet.push(curString);
            }
        }
        return returnSet;
    }

    /**
     * @see NameTrees#getIPResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getIPResult(Collection constraintSet, GeneralName constraintName,
            boolean certificateChanged)
    {
        // IP constraints are not lowercased; they are compared as given.
        String ip = (String) constraintName.getName();

        if (emptyCheck(constraintSet))
        // inserting the first element
        {
            constraintSet.clear();
            constraintSet.add(ip);
            return constraintSet;
        }
        if (StringUtil.isAnEmptyString(ip))
        {
            return constraintSet;
        }
        if (ip.equals(""))
        // This allows to write constraints, which contain the empty string
        // as an empty ipRange.
        {
            constraintSet.clear();
            return constraintSet;
        }

        // if we don't have a certificate with further limitations,
        // we simply must add the constraint.
        if (!certificateChanged)
        {
            constraintSet.add(ip);
            return constraintSet;
        }

        // the next certificate limits the name-space, so we must do
        // something to get a result
        constraintSet = intersectIPConstraints(constraintSet, ip);

        return constraintSet;
    }

    /**
     * @see NameTrees#getRFC822Result(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getRFC822Result(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        // The result is always a new HashSet. An empty constraintSet therefore yields an empty
        // result, and the new name is not added in that case.
        Set tmpSet = new HashSet();
        String certConst = (String) constraintName.getName();
        // The whole address, local part included, is lowercased before comparison.
        certConst = certConst.toLowerCase();

        if (!constraintSet.isEmpty())
        {
            Iterator t = constraintSet.iterator();
            while (t.hasNext())
            {
                Object treeConst = t.next();

                String constraint = null;
                // check and perform if we have to
                if (certificateChanged)
                {
                    // A null intersection adds nothing, so a stored constraint without overlap
                    // drops out of the result.
                    constraint = intersectRFC822Constraints(certConst, (String) treeConst);
                }
                else
                // adding both
                {
                    // Without narrowing, both names are kept; the HashSet collapses duplicates.
                    tmpSet.add(treeConst);
                    tmpSet.add(certConst);
                }
                if (constraint != null)
                // inserting the new constraint when one is available
                {
                    tmpSet.add(constraint);
                }
            }
        }
        return tmpSet;
    }

    /**
     * Intersects the IP constraints of the set with the given IP constraint.
     *
     * @param constraintSet
     * @param ip
     *
     * @return the intersected constraints
     */
    private Collection intersectIPConstraints(Collection constraintSet, String ip)
    {
        // iterating over the strings inside the collection
        Iterator colIter = constraintSet.iterator();
        while (colIter.hasNext())
        {
            String curString = (String) colIter.next();

            // if a constraint is equal to the new one,
            // it is the intersection
            if (curString.equals(ip))
            {
                // An equal constraint is the intersection; the set is returned holding only
                // it.
                constraintSet.clear();
                constraintSet.add(ip);
                return constraintSet;
            }
        }
        colIter = constraintSet.iterator();
        // The pairwise results are gathered in a new Stack that is returned in place of the
        // caller's collection.
        Collection copyConstraintSet = new Stack();
        while (colIter.hasNext())
        {
            String curString = (String) colIter.next();

            String resultString = intersectIPConstraints(curString, ip);

            // A null result means the two ranges do not overlap, so nothing is added.
            if (resultString != null)
            {
                copyConstraintSet.add(resultString);
            }
        }
        return copyConstraintSet;
    }
    

    /**
     * Intersects two IP constraints (address and subnet mask).
     *
     * <pre>
     * - same subnet mask: the tree constraint if the addresses are equal,
     *   otherwise null
     * - same address: the constraint with the longer subnet mask
     * - otherwise the tree constraint if it is subordinate to the
     *   certificate constraint, the certificate constraint if it is
     *   subordinate to the tree constraint, else null
     * </pre>
     */
    private String intersectIPConstraints(String treeConst, String certConst)
    {
        // The IPv4 parser is tried first; anything it does not accept as IPv4 is parsed as IPv6.
        AbstractIpHolder treeIpHolder = new Ipv4Holder(treeConst);
        
        if(!treeIpHolder.isValidIpv4Address())
        {
            treeIpHolder = new Ipv6Holder(treeConst);
        }
        
        AbstractIpHolder certIpHolder = new Ipv4Holder(certConst);
        
        if(!certIpHolder.isValidIpv4Address())
        {
            certIpHolder = new Ipv6Holder(certConst);
        }

        // 1. case, we have the same network
        if (treeIpHolder.isSubnetMaskEqual(certIpHolder))
        {
            if (treeIpHolder.isIpEqual(certIpHolder))
            {
                return treeConst;
            }
            else
            // there is no IP to Netmask-match
            {
                return null;
            }
        }
        // 2. case we have the same IP, but different subnetmasks
        else if (treeIpHolder.isIpEqual(certIpHolder))
        {
            // The mask words are compared in order, and the first differing word decides. For
            // prefix masks, the larger word has more bits set, so its constraint is the narrower
            // one.
            long[] tree = treeIpHolder.getSubnetmaskAsLongRepresentation();
            long[] cert = certIpHolder.getSubnetmaskAsLongRepresentation();

            // comparing the two subnet masks
            for (int i = 0; i < tree.length; i++) // the longer
            { // netmask is more exact
                // and represents the result

                // example 255.0.0.0 intersection 255.255.0.0
                // 255.255.0.0 gives the intersection
                if (tree[i] > cert[i])
                {
                    return treeConst;
                }
                else if (tree[i] < cert[i])
                {
                    return certConst;
                }
            }
        }
        if (treeIpHolder.isSubordinate(certIpHolder))
        // in the case, that the trees-ip exist inside the certIp
        // we use the treeip.
        {
            return treeConst;
        }

        // the certificate range lies inside the tree range, or they do not overlap
        return certIpHolder.isSubordinate(treeIpHolder) ? certConst : null;
    }

    /**
     * Intersects two RFC822 constraints.
     *
     * <pre>
     *  Intersection rules:
     *
     *  -a single blank or equal constraints   -> the other constraint
     *  -one constraint is an email address and
     *   the other one a host                  -> the email address, if
     *                                            its host matches
     *  -one constraint is a domain starting
     *   with a dot                            -> the other one, if it
     *                                            ends with the domain
     * </pre>
     */
    private String intersectRFC822Constraints(String certConst, String treeConst)
    {
        String host = null;
        String intersect = null;
        // A single blank counts as matching anything, so the other constraint becomes the result.
        if (treeConst.equals(" "))
        {
            intersect = certConst;
        }
        else if (certConst.equals(" "))
        {
            intersect = treeConst;
        }
        else if (certConst.equals(treeConst))
        {
            intersect = certConst;
        }
        else if (certConst.indexOf('@') != -1)
        {
            // When both constraints are mailbox addresses and they differ, intersect stays null.
            if (treeConst.indexOf('@') == -1)
            // the certificate-string is an email, matching
            // if its host matches the tree constraint
            {
                // The domain will be truncated and tested, if it
                // matches the tree constraint
                host = certConst.substring(certConst.indexOf('@') + 1);
                if (checkRFC822Host(host, treeConst))
                {
                    intersect = certConst;
                }
            }
        }
        else if (treeConst.indexOf('@') != -1)
        {
            intersect = null;
            host = treeConst.substring(treeConst.indexOf('@') + 1);
            if (checkRFC822Host(host, certConst))
            {
                intersect = treeConst;
            }
        }
        // .dn.yz  a.dn.yz
        else if (treeConst.startsWith(".") && certConst.endsWith(treeConst))
        {
            intersect = certConst;
        }
        else if (certConst.startsWith(".") && treeConst.endsWith(certConst))
        {
            intersect = treeConst;
        }
        return intersect;
    }

    /**
     * @see NameTrees#nameSetToString(java.lang.String, java.lang.StringBuffer, java.util.Collection, java.lang.String)
     */
    @Override
    protected void nameSetToString(String name, StringBuffer sb, Collection nameSet, String init)
    {
        sb.append(name + ": ");
        // The order of these checks matters: null, then empty (nothing permitted), then the init
        // marker (everything permitted). An empty set never reaches the init test.
        if (nameSet == null)
        {
            sb.append("null");
        }
        else if (nameSet.isEmpty())
        {
            sb.append("No name is permitted.");
        }
        else if (nameSet.contains(init))
        {
            sb.append("All names are permitted.");
        }
        else
        {
            sb.append(nameSet);
        }
        sb.append(System.getProperty("line.separator"));
    }

}
