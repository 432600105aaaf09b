/*
 * Checks that a cert issuer made from a cert info works on the same cert store that the info was
 * created with. It also checks that an issuer can hand a store to a cert info created without one.
 * The steps must run in order: the root has to be in the store before setCertStore, so that
 * loadFromCertStore on the unbound info can find it.
 */
package iaik.pki.store.certinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestCerts;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;

import org.junit.Test;

/**
 * A cert issuer acts on the cert store of the cert info it wraps.
 */
public class CertIssuerTest {

  @Test
  public void issuerUsesStoreOfWrappedCertInfo() throws Exception {
    TransactionId tid = new TransactionIdImpl("CertIssuerTest");
    TestCerts.Chain chain = new TestCerts.Chain("CertIssuer");
    CertStore store = CertStoreFactory.getInstance(new GenericCertStoreParameters("cit-mem", false, "memory"), tid);
    CertInfoStore infos = CertInfoStoreFactory.getInstance(new CertStore[] { store });
    CertInfo bound = infos.createCertInfo(chain.ca(), true, tid);
    assertSame(store, infos.createCertIssuer(bound, 0, tid).getCertStore());

    // a cert info without store gets the store through its issuer and reloads the certificate from it
    CertInfoImpl unbound = (CertInfoImpl) infos.createCertInfo(chain.root(), false, tid);
    store.storeCertificate(chain.root(), tid);
    // The issuer is used only for this call, and the assertion below reads through the cert info
    // itself, so the store given here must reach the wrapped info.
    infos.createCertIssuer(unbound, 0, tid).setCertStore(store);
    assertEquals(chain.root(), unbound.loadFromCertStore(tid));
  }
}
