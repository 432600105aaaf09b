/*
 * Puts a cache in front of another RevocationSourceStore, keyed by URI for CRLs and by certificate
 * for OCSP; without a cache for a type every lookup goes straight to the delegate.
 * getRevocationSource first weighs a caller-supplied supplemental source, then the cached entry,
 * and downloads through the delegate when nothing is cached, newer information should exist, or
 * the cached entry is not accepted. A set of keys under download, guarded by this object's monitor
 * with wait and notifyAll, keeps concurrent callers for one key from downloading together; each
 * download frees its key in a finally block. Archive, retriever and configuration calls pass
 * through to the delegate.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class RevocationSourceStoreCache
 extends AbstractRevocationSourceStore
{
  /**
   * Does the actual fetching; archiving of supplemental sources casts it to
   * RevocationSourceStoreImpl, so it must be of that class when those are used.
   */
  protected RevocationSourceStore delegate_;

  /**
   * Keys whose download a thread has claimed; add and remove happen under this object's monitor,
   * and waiting threads loop until their key leaves the set.
   */
  protected Set downloadInProgress_ = new HashSet();

  /**
   * Either cache may be null, which turns caching off for that type.
   */
  protected Cache crlCache_;
  protected Cache ocspCache_;

  public RevocationSourceStoreCache(RevocationSourceStore delegate,
                                    Cache crlCache,
                                    Cache ocspCache)
  {
    if (delegate == null)
      throw new NullPointerException("Delegate mustn't be null");
    delegate_ = delegate;

    crlCache_ = crlCache;
    ocspCache_ = ocspCache;
  }

  public void setArchive(Archive archive)
  {
    delegate_.setArchive(archive);
  }

  public void setRetriever(RevocationInfoRetriever retriever, String revocationSourceType)
    throws RevocationStoreException
  {
    delegate_.setRetriever(retriever, revocationSourceType);
  }

  public RevocationInfoRetriever getRetriever(String type)
    throws RevocationStoreException
  {
    return delegate_.getRetriever(type);
  }

  public RevocationSource getRevocationSource(String                    uri,
                                              String                    type,
                                              Date                      concernedDate,
                                              long                      age,
                                              X509Certificate           cert,
                                              RevocationSource          supplementalRevocationSource,
                                              boolean                   useSupplementalRevocationSourceOnly,
                                              Collection                additionalInfo,
                                              TransactionId             tid)
    throws RevocationStoreException
  {
    Object cacheKey;

    if (uri == null)
    {
      throw new NullPointerException("Parameter \"uri\" must not be null");
    }

    if (concernedDate == null)
    {
      throw new NullPointerException("Parameter \"concernedDate\" must not be null");
    }

    if (type == null)
    {
      throw new NullPointerException("Parameter \"type\" must not be null");
    }

    // cert is needed for every type, since its notAfter feeds the acceptance checks and it also
    // serves as the OCSP cache key.
    Date notAfter = cert.getNotAfter();

    // In this mode nothing is downloaded or cached; the supplemental source is returned only if
    // accepted, else null.
    if (useSupplementalRevocationSourceOnly)
    {
      if (supplementalRevocationSource == null)
      {
        log_.debug(tid, "Should use supplemental revocation source only, but no appropriate supplemental revocation source found.", null);
        return null;
      }

      if (acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, age, tid))
      {
        log_.debug(tid, "Using supplemental revocation source.", null);
        // "pki:dummy" stands for no download URI, so archiving happens only for a real URI.
        if (!uri.equals("pki:dummy"))
        {
      	  String archiveUri = getArchiveURI("crl", uri, additionalInfo);
          ((RevocationSourceStoreImpl)delegate_).archiveRevocationSource(type, archiveUri, supplementalRevocationSource, additionalInfo, tid);
        }
        return supplementalRevocationSource;
      }

      log_.debug(tid, "Could no accept Supplemental revocation source.", null);
      return null;
    }

    // cacheKey stays null when the type has no cache, which is safe because that case returns
    // through the delegate before any cache use.
    Cache cache = getCache(type);

    cacheKey = null;

    if (cache == null)
      log_.debug(tid, "Caching for " + type + " disabled.", null);
    else
      cacheKey = createCacheKey(type, cert, uri);

    if (supplementalRevocationSource != null)
    {
      // With a real URI a stale supplemental source falls through to the download path below; with
      // "pki:dummy" there is nothing to fetch, so it is still returned if accepted.
      if (newRevocationInfoAvailable(supplementalRevocationSource, age, tid))
      {
        if (uri.equals("pki:dummy"))
        {
          if (acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, age, tid))
          {
            log_.warn(tid, "Newer revocation info should exist, but no download uri available.", null);
            return supplementalRevocationSource;
          }

          log_.debug(tid, "Could not accept supplemental revocation source and no download uri available.", null);
          return null;
        }

        // download new revocation info
      }
      else
      {
        // A current, accepted supplemental source is archived and cached under a real URI so later
        // callers find it in the cache.
        if (acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, age, tid))
        {
          if (!uri.equals("pki:dummy"))
          {
            ((RevocationSourceStoreImpl)delegate_).archiveRevocationSource(type, uri, supplementalRevocationSource, additionalInfo, tid);

            if (cache != null)
              cache.addToCache(cacheKey, supplementalRevocationSource);
          }

          log_.debug(tid, "Using supplemental revocation source.", null);
          return supplementalRevocationSource;
        }
      }
    }

    // Without a cache the delegate is asked directly, with no supplemental source, since that one
    // was handled above.
    if (cache == null)
      return delegate_.getRevocationSource(uri,
                                           type,
                                           concernedDate,
                                           age,
                                           cert,
                                           null,
                                           false,
                                           additionalInfo,
                                           tid);

    // The first lookup runs outside the lock; on a miss the entry is looked up again under the
    // lock after any running download for this key ends, and the key is claimed if still absent so
    // only this thread downloads.
    RevocationSource revocationSource = (RevocationSource)cache.getFromCache(cacheKey);

    if (revocationSource == null)
    {
      synchronized (this)
      {
        while (downloadInProgress_.contains(cacheKey))
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
            // ignore
          }
        }

        revocationSource = (RevocationSource)cache.getFromCache(cacheKey);

        if (revocationSource == null)
          downloadInProgress_.add(cacheKey);

        notifyAll();
      }
    }

    // This thread holds the key here; a non-null result is cached, and the key is freed even if
    // the delegate throws.
    if (revocationSource == null)
    {
      // not in cache, download info
      log_.debug(tid, "Revocation source not in cache.", null);

      try
      {
        RevocationSource rs = delegate_.getRevocationSource(uri,
                                                            type,
                                                            concernedDate,
                                                            age,
                                                            cert,
                                                            null,
                                                            false,
                                                            additionalInfo,
                                                            tid);
        if (rs != null)
          cache.addToCache(cacheKey, rs);

        return rs;
      }
      finally
      {
        synchronized (this)
        {
          downloadInProgress_.remove(cacheKey);
          notifyAll();
        }
      }
    }

    // A cached entry counts as stale only if it has the requested type and
    // newRevocationInfoAvailable says newer information should exist.
    if (revocationSource.getType().equals(type) && newRevocationInfoAvailable(revocationSource, age, tid))
    {
      // download new revocation info
      boolean found = false;
      // While another thread downloads this key, wait and reuse its result if that one is no
      // longer stale.
      if (downloadInProgress_.contains(cacheKey))
      {
        // check if there is now a new revocationsource in cache
        synchronized (this)
        {
          while (downloadInProgress_.contains(cacheKey))
          {
            try
            {
              wait();
            }
            catch (InterruptedException e)
            {
              // ignore
            }
          }

          // get cached value
          revocationSource = (RevocationSource)cache.getFromCache(cacheKey);
          if ((revocationSource != null) && !newRevocationInfoAvailable(revocationSource, age, tid))
          {
            // cached revocation source matches requirements; can use it
            found = true;
          }

          notifyAll();
        }
      }

      if (!found)
      {
        log_.info(tid, "New Revocation info should exist, downloading.", null);

        synchronized (this)
        {
          // add returns false while another thread holds the key, so the loop claims it only once
          // it is free.
          while (!downloadInProgress_.add(cacheKey))
          {
            try
            {
              wait();
            }
            catch (InterruptedException e)
            {
              // ignore
            }
          }
          notifyAll();
        }

        try
        {
          RevocationSource rso = delegate_.getRevocationSource(uri,
                                                               type,
                                                               concernedDate,
                                                               age,
                                                               cert,
                                                               null,
                                                               false,
                                                               additionalInfo,
                                                               tid);
          if (rso != null)
            cache.addToCache(cacheKey, rso);

          return rso;
        }
        finally
        {
          synchronized (this)
          {
            downloadInProgress_.remove(cacheKey);
            notifyAll();
          }
        }
      }
    }

    // A fresh entry may still fail the checks against concernedDate, notAfter and age; it is then
    // dropped and a download follows.
    if (revocationSource != null)
    {
      if (acceptRevocationSource(revocationSource, concernedDate, notAfter, age, tid))
      {
        log_.debug(tid, "Returning Revocation source from cache.", null);
        return revocationSource;
      }

      revocationSource = null;
    }

    // Waits for a concurrent download of this key and uses its result if accepted.
    if (downloadInProgress_.contains(cacheKey))
    {
      // wait for info to be downloaded
      synchronized (this)
      {
        while (downloadInProgress_.contains(cacheKey))
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
            // ignore
          }
        }

        revocationSource = (RevocationSource)cache.getFromCache(cacheKey);
        if ((revocationSource != null) && !acceptRevocationSource(revocationSource, concernedDate, notAfter, age, tid))
          revocationSource = null;

        notifyAll();
      }

      // Setting the download time to now resets the base that the age test in
      // newRevocationInfoAvailable uses.
      if (revocationSource != null)
      {
        // there is a valid revocation info in cache
        revocationSource.setDownloadTime(new Date(System.currentTimeMillis()));
        log_.debug(tid, "Returning Revocation source from cache.", null);
        return revocationSource;
      }
    }

    // try to download revocation info
    try
    {
      // Last resort: claim the key, download through the delegate and cache a non-null result.
      synchronized (this)
      {
        while (!downloadInProgress_.add(cacheKey))
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
            // ignore
          }
        }
        notifyAll();
      }

      RevocationSource rs = delegate_.getRevocationSource(uri,
                                                          type,
                                                          concernedDate,
                                                          age,
                                                          cert,
                                                          null,
                                                          false,
                                                          additionalInfo,
                                                          tid);

      if (rs != null)
        cache.addToCache(cacheKey, rs);

      return rs;
    }
    finally
    {
      synchronized (this)
      {
        downloadInProgress_.remove(cacheKey);
        notifyAll();
      }
    }
  }

  public void configure(RevocationConfiguration config)
    throws RevocationStoreException
  {
    super.configure(config);
    delegate_.configure(config);
  }

  /**
   * Types other than "crl" and "ocsp" get null, which turns caching off for them.
   */
  protected Cache getCache(String type)
  {
    if (type.equals("crl"))
      return crlCache_;
    else if (type.equals("ocsp"))
      return ocspCache_;

    return null;
  }

  /**
   * One CRL entry per URI serves every certificate it covers, while OCSP entries are kept per
   * certificate.
   */
  protected Object createCacheKey(String type, X509Certificate cert, String uri)
  {
    if (type.equals("crl"))
      return uri;
    else if (type.equals("ocsp"))
      return cert;

    return null;
  }

  /**
   * Tells whether the source is stale for the given age in milliseconds: a negative age always
   * means stale, and zero means stale when nextUpdate is missing or has passed. For a positive age
   * at least the life cycle time, stale means getTime plus age has passed: life cycle 6 h, age 8
   * h, time 10:00 gives stale from 18:00. For a shorter age, or a life cycle of -1, stale means
   * nextUpdate has passed or download time plus age has passed: age 1 h with download 12:00 and
   * nextUpdate 16:00 gives stale from 13:00.
   */
  protected boolean newRevocationInfoAvailable(RevocationSource  revocationSource,
                                               long              age,
                                               TransactionId     tid)
  {
    if (age < 0)
    {
      // alway assume that a newer revocation source is available
      return true;
    }

    Date currentDate = AbstractRevocationSourceStore.getCurrentDate();

    Date nextUpdate = revocationSource.getNextUpdate();

    if (age == 0)
    {
      if (nextUpdate == null)
        return true;

      if (compareDates(nextUpdate, currentDate) <= 0)
      {
        // there should be a newer revocation info available; need to check revocation store
        return true;
      }

      return false;
    }
    
    if (age > 0)
    {
      long lifeCycleTime = revocationSource.getLifeCycleTime();
      // -1 marks an unknown life cycle, which OCSP sources set when nextUpdate is missing.
      if ((lifeCycleTime != -1) && (compareDates(new Date(age), new Date(lifeCycleTime)) >= 0))
      {
        Date thisUpdate = revocationSource.getTime();
        if (compareDates(new Date(thisUpdate.getTime() + age), currentDate) <= 0)
        {
          // there should be a newer revocation info available; need to check revocation store
          return true;
        }
      }
      else
      {
        if ((nextUpdate != null) && (compareDates(nextUpdate, currentDate) <= 0))
        {
          // there should be a newer revocation info available; need to check revocation store
          return true;
        }
        // a source handed in by the caller has no download time
        if ((revocationSource.getDownloadTime() != null)
            && (compareDates(new Date(revocationSource.getDownloadTime().getTime() + age), currentDate) <= 0))
        {
          // there should be a newer revocation info available; need to check revocation store
          return true;
        }
      }
    }

    // Reached when none of the staleness tests above fired, so the source is kept.
    return false;
  }
  
}
