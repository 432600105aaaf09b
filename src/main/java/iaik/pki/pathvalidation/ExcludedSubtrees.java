/*
 * Collects the excluded name-constraint subtrees of a certification path, one set per name type,
 * by overriding the per-type hooks of NameTrees. Each hook normalizes the constraint and passes it
 * to addConstraint, which drops the init marker on first use and skips duplicates. RFC822, DNS and
 * URI names are lowercased, and a DN becomes a stack of RDNs. nameSetToString renders a set for
 * diagnostics. None of the hooks reads certificateChanged, so exclusions accumulate whichever
 * certificate contributed them.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

/**
 *  Holds the excluded subtrees of the name constraints collected along a
 *  certification path. Excluded subtrees only grow: every constraint is added
 *  to the set of its name type (union).
 */
class ExcludedSubtrees extends NameTrees
{

    /**
     * Creates empty excluded subtrees.
     */
    ExcludedSubtrees()
    {
    }

    /**
     * Adds a value to a set of string constraints. The init marker is replaced by the first
     * value, and a value already in the set is not added again.
     */
    private Collection addConstraint(Collection constraintSet, Object value)
    {
        // emptyCheck comes from NameTrees. Clearing the set here means that from the first real
        // constraint on, the set holds only real constraints.
        if (emptyCheck(constraintSet))
        {
            constraintSet.clear();
        }
        // contains uses equals, so DN stacks are compared element by element as Vector defines it.
        // A constraint repeated by a later certificate leaves the set unchanged.
        if (!constraintSet.contains(value))
        {
            constraintSet.add(value);
        }
        return constraintSet;
    }

    /**
     * @see NameTrees#getRFC822Result(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getRFC822Result(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        // Lowercased like the names it is checked against.
        String rfc822 = ((String) constraintName.getName()).toLowerCase();
        return addConstraint(constraintSet, rfc822);
    }

    /**
     * Stores the name as a stack of its RDNs with the first RDN on top, the layout
     * {@link NameTrees#checkDNConstraint(Name, Collection)} reads.
     *
     * @see NameTrees#getDNResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getDNResult(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        Name name = (Name) constraintName.getName();

        // name.elements() yields the RDNs in the Name's own order. They are copied into a list so
        // they can be walked backwards.
        Enumeration rdns = name.elements();
        List tmpList = new ArrayList();
        while (rdns.hasMoreElements())
        {
            tmpList.add(rdns.nextElement());
        }
        Stack tmpStack = new Stack();
        // Walking from the end and pushing each RDN leaves the first one on top. For RDNs A, B and
        // C the pushes are C, B, A, and the first pop returns A.
        ListIterator listIter = tmpList.listIterator(tmpList.size());
        while (listIter.hasPrevious())
        {
            tmpStack.push(listIter.previous());
        }
        return addConstraint(constraintSet, tmpStack);
    }

    /**
     * @see NameTrees#getURIResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getURIResult(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        // Stored lowercased, as the RFC822 and DNS constraints are.
        String uri = ((String) constraintName.getName()).toLowerCase();
        // An empty constraint would match every URI with a scheme, so it is left out as in the
        // permitted subtrees.
        if (uri.length() == 0)
        {
            return constraintSet;
        }
        return addConstraint(constraintSet, uri);
    }

    /**
     * @see NameTrees#getDNSResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getDNSResult(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        String dns = ((String) constraintName.getName()).toLowerCase();
        return addConstraint(constraintSet, dns);
    }

    /**
     * @see NameTrees#getIPResult(java.util.Collection, iaik.asn1.structures.GeneralName, boolean)
     */
    @Override
    protected Collection getIPResult(Collection constraintSet, GeneralName
            constraintName, boolean certificateChanged)
    {
        // IP constraints are stored as the given string, without lowercasing.
        String ip = (String) constraintName.getName();
        return addConstraint(constraintSet, ip);
    }

    /**
     * @see NameTrees#nameSetToString(java.lang.String, java.lang.StringBuffer, java.util.Collection, java.lang.String)
     */
    @Override
    protected void nameSetToString(String name, StringBuffer sb, Collection nameSet, String init)
    {
        sb.append(name + ": ");
        // A set that was never created prints as null. A set holding nothing, or still holding the
        // init marker, counts as excluding nothing. Any other set prints through its own toString.
        if (nameSet == null)
        {
            sb.append("null");
        }
        else if (nameSet.isEmpty() || nameSet.contains(init))
        {
            sb.append("No name is excluded.");
        }
        else
        {
            sb.append(nameSet);
        }
        // Each set ends with the platform line separator, so several sets appended to one buffer
        // appear one per line.
        sb.append(System.getProperty("line.separator"));
    }

}
