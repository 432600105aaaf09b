/*
 * Rebuilds ECDSA public keys that inherit their domain parameters, taking the point W from the
 * subject key and the parameters from the issuer key or from a parameter spec. Each method
 * converts its incoming keys through translatePublicKey. That method re-parses the encoded form of
 * any key not already of this library's ECPublicKey type and turns a parse failure into a
 * PKIRuntimeException.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

class ECDSAKeyHandler extends KeyHandler {

    /** the type of handled keys */
    public static final String TYPE = "ECDSA";

    /** Returns the handled type. */
    protected String getHandledType() {
	return TYPE;
    }

    /** Returns false if parameters are inherited */
    protected boolean checkParams(final PublicKey publicKey) {
	final ECPublicKey pk = translatePublicKey(publicKey);
	// A null parameter means the key inherits its parameters from the issuer, so false is
	// returned.
	if (pk.getParameter() != null) {
	    return true;
	}
	return false;
    }
    
    /** creates new public ECDSA key with inherited params
     * @see iaik.pki.pathvalidation.KeyHandler#generatePublicKey(java.security.PublicKey, java.security.PublicKey)
     */
    protected PublicKey generatePublicKey(final PublicKey issuerKey,
	    final PublicKey subjectKey) {
	final ECPublicKey iK = translatePublicKey(issuerKey);
	final ECPublicKey sK = translatePublicKey(subjectKey);
	return new ECPublicKey(iK.getParameter(), sK.getW());
    }

    protected PublicKey generatePublicKey(final AlgorithmParameterSpec paramSpec,
	    final PublicKey subjectKey) {
	if (!(paramSpec instanceof ECCParameterSpec)) {
	    throw new PKIRuntimeException("Unexpected public key ", null,
		    new StringBuilder(String.valueOf(this.getClass().getName()))
			    .append(":4").toString());
	}
	final ECPublicKey sK = translatePublicKey(subjectKey);
	final ECCParameterSpec spec = (ECCParameterSpec) paramSpec;
	try {
	    // The spec is wrapped in an ECDSAParameter before the key is built; an ECCException raised
	    // there becomes a PKIRuntimeException tagged :6.
	    final ECDSAParameter ecParams = new ECDSAParameter(spec, 1);
	    return new ECPublicKey(ecParams, sK.getW());
	} catch (final ECCException e) {
	    throw new PKIRuntimeException("Invalid parameter spec",
		    e, new StringBuilder(String.valueOf(this.getClass()
			    .getName())).append(":6").toString());
	}
    }

    protected ECPublicKey translatePublicKey(final PublicKey key) {
	ECPublicKey pk;
	// Keys already of this type are used as they are; any other key is decoded from its encoded
	// form, and a key that fails to decode raises an exception tagged :1.
	if (key instanceof ECPublicKey) {
	    pk = (ECPublicKey) key;
	} else {
	    try {
		pk = new ECPublicKey(key.getEncoded());
	    } catch (final InvalidKeyException e) {
		throw new PKIRuntimeException("Unexpected public key ", null,
			new StringBuilder(String.valueOf(this.getClass()
				.getName())).append(":1").toString());
	    }
	}
	return pk;
    }
}
