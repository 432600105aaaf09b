/*
 * Pairs a certificate with the revocation sources used for it, adding each source only if no equal
 * one is already in the list. Equality needs equal certificates and source collections of the same
 * size, where this list contains every source of the other. The hash code uses the certificate
 * alone, so equal objects hash alike while infos with the same certificate and different sources
 * collide but stay unequal.
 */
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class RevocationInfoImpl
 implements RevocationInfo
{
  protected X509Certificate certificate_;
  /**
   * Null after the certificate-only constructor until a source is added, so getRevocationSources
   * can return null.
   */
  protected List revocationSources_;

  public RevocationInfoImpl(X509Certificate certificate)
  {
    certificate_ = certificate;
  }

  public RevocationInfoImpl(X509Certificate certificate, RevocationSource revocationSource)
  {
    this.certificate_ = certificate;
    this.revocationSources_ = new ArrayList(1);
    this.revocationSources_.add(revocationSource);
  }

  public RevocationInfoImpl(X509Certificate certificate, Collection revocationSources)
  {
    this.certificate_ = certificate;
    addRevocationSources(revocationSources);
  }

  public void addRevocationSource(RevocationSource revocationSource)
  {
    if (revocationSources_ == null)
      revocationSources_ = new ArrayList(1);

    // Duplicates are detected by equals with a linear scan of the list on each add.
    if (!revocationSources_.contains(revocationSource))
      revocationSources_.add(revocationSource);
  }

  public void addRevocationSources(Collection revocationSources)
  {
    // Sized to the incoming collection on first use; every later add grows the list as needed.
    if (revocationSources_ == null)
      revocationSources_ = new ArrayList(revocationSources.size());

    RevocationSource revocationSource;

    for (Iterator it = revocationSources.iterator(); it.hasNext();)
    {
      revocationSource = (RevocationSource) it.next();
      if (!revocationSources_.contains(revocationSource))
        revocationSources_.add(revocationSource);
    }
  }

  public X509Certificate getCertificate()
  {
    return certificate_;
  }

  public Collection getRevocationSources()
  {
    return revocationSources_;
  }

  public int hashCode()
  {
    return certificate_.hashCode();
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof RevocationInfo))
      return false;

    RevocationInfo revocationInfo = (RevocationInfo)other;

    if (!certificate_.equals(revocationInfo.getCertificate()))
      return false;

    Collection revocationSources = revocationInfo.getRevocationSources();


    // As this list holds no duplicates, same size plus containsAll means the same members when the
    // other side has none either.
    if (revocationSources.size() != revocationSources_.size())
      return false;

    if (!revocationSources_.containsAll(revocationSources))
      return false;
    
    return true;
  }

}
