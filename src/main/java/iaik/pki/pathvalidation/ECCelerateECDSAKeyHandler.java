/*
 * Rebuilds an elliptic-curve public key that lacks its own domain parameters by pairing the
 * subject key's point W with parameters taken from the issuer key or from a given parameter spec.
 * checkParams reports whether a key carries its own parameters. Keys are converted with
 * ECKeyFactory.translateKey, except in checkParams when the key already implements the standard
 * ECPublicKey interface. A conversion failure or a wrong spec type is rethrown as
 * PKIRuntimeException, tagged with the class name plus a suffix from :1 to :5 that marks the
 * failing step.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECParameterSpec;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/** Class for handling ECCelerateECDSA public keys. */
class ECCelerateECDSAKeyHandler extends KeyHandler {
    /** the type of handled keys */
    public static final String TYPE = "EC";

    /** returns the handled type */
    protected String getHandledType() {
	return TYPE;
    }

    /** Creates a new <code>ECCelerateECDSAKeyHandler</code> object */
    public ECCelerateECDSAKeyHandler() {
    }

    /** Returns false if parameters are inherited */
    protected boolean checkParams(final PublicKey publicKey) {
	// Keys of the standard interface are checked directly; a null parameter set means the
	// parameters are inherited from the issuer, so false is returned.
	if (publicKey instanceof ECPublicKey) {
	    if (((ECPublicKey) publicKey)
		    .getParams() != null) {
		return true;
	    } else {
		return false;
	    }
	}
	try {
	    final iaik.security.ec.common.ECPublicKey pK = (iaik.security.ec.common.ECPublicKey) ECKeyFactory
		    .translateKey(publicKey);
	    if (pK.getParams() != null) {
		return true;
	    }
	    return false;
	} catch (final InvalidKeyException e) {
	    throw new PKIRuntimeException("Unexpected public key ", null,
		    new StringBuilder(String.valueOf(this.getClass().getName())).append(":1").toString());
	}
    }

    /** creates new public ECDSA key with inherited params */
    protected PublicKey generatePublicKey(final PublicKey issuerKey,
	    final PublicKey subjectKey) {
	iaik.security.ec.common.ECPublicKey iK = null;
	iaik.security.ec.common.ECPublicKey sK = null;
	try {
	    iK = (iaik.security.ec.common.ECPublicKey) ECKeyFactory
		    .translateKey(issuerKey);
	} catch (final InvalidKeyException e) {
	    throw new PKIRuntimeException("Unexpected public issuer key ", null,
		    new StringBuilder(String.valueOf(this.getClass().getName()))
			    .append(":2").toString());
	}
	try {
	    sK = (iaik.security.ec.common.ECPublicKey) ECKeyFactory
		    .translateKey(subjectKey);
	} catch (final InvalidKeyException e) {
	    throw new PKIRuntimeException("Unexpected public subject key ",
		    null, new StringBuilder(String.valueOf(
			    this.getClass().getName())).append(":3").toString());
	}
	// Only the curve parameters come from the issuer key; the point W comes from the subject key.
	return new iaik.security.ec.common.ECPublicKey(iK.getParams(),
		sK.getW());
    }

    protected PublicKey generatePublicKey(final AlgorithmParameterSpec paramSpec,
	    final PublicKey subjectKey) {
	// Only the ECParameterSpec of this EC library is accepted. Any other spec type fails with tag
	// :4 before the subject key is converted.
	if (!(paramSpec instanceof ECParameterSpec)) {
	    throw new PKIRuntimeException("Unexpected parameter spec ", null,
		    new StringBuilder(String.valueOf(this.getClass().getName()))
			    .append(":4").toString());
	}
	final ECParameterSpec ecParameterSpec = (ECParameterSpec) paramSpec;
	iaik.security.ec.common.ECPublicKey sK = null;
	try {
	    sK = (iaik.security.ec.common.ECPublicKey) ECKeyFactory
		    .translateKey(subjectKey);
	} catch (final InvalidKeyException e) {
	    throw new PKIRuntimeException("Unexpected public subject key ",
		    null, new StringBuilder(String.valueOf(
			    this.getClass().getName())).append(":5").toString());
	}
	return new iaik.security.ec.common.ECPublicKey(ecParameterSpec,
		sK.getW());
    }
}
