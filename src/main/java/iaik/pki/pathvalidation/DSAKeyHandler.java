package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/** Class for handling DSA public keys. */
class DSAKeyHandler extends KeyHandler {

    /** the type of handled keys */
    public static final String TYPE = "DSA";

    /** Creates a new <code>DSAKeyHandler</code> object */
    protected DSAKeyHandler() {
    }

    /** Returns false if parameter are inherited */
    protected boolean checkParams(final PublicKey publicKey) {
	// False means the key carries no domain parameters, so they must be taken from the issuer.
	boolean paramsIncluded = true;
	if (((DSAPublicKey) publicKey).getParams() == null) {
	    return false;
	}
	return paramsIncluded;
    }

    /** creates new public DSA key with issuer key params */
    protected PublicKey generatePublicKey(PublicKey issuerKey,
	    PublicKey subjectKey) {

	// if issuer or subject keys are not IAIK JCE DSA keys.
	// make them.
	if (!(issuerKey instanceof iaik.security.dsa.DSAPublicKey)) {
	    // Keys from other providers are rebuilt from their encoding, so the IAIK getters below are
	    // available. An unparsable key becomes a PKIRuntimeException.
	    try {
		issuerKey = new iaik.security.dsa.DSAPublicKey(issuerKey
			.getEncoded());
	    } catch (InvalidKeyException e) {
		throw new PKIRuntimeException("Unexpected public key ", e,
			new StringBuilder(String.valueOf(this.getClass()
				.getName())).append(":1").toString());
	    }
	}

	if (!(subjectKey instanceof iaik.security.dsa.DSAPublicKey)) {
	    try {
		subjectKey = new iaik.security.dsa.DSAPublicKey(subjectKey
			.getEncoded());
	    } catch (InvalidKeyException e) {
		throw new PKIRuntimeException("Unexpected public key ", e,
			new StringBuilder(String.valueOf(this.getClass()
				.getName())).append(":1").toString());
	    }
	}
	// everything is fine - go on
	final iaik.security.dsa.DSAPublicKey issuerDSAKey = (iaik.security.dsa.DSAPublicKey) issuerKey;
	final iaik.security.dsa.DSAPublicKey subjectDSAKey = (iaik.security.dsa.DSAPublicKey) subjectKey;
	// Combines the subject's public value Y with the issuer's P, Q and G. The issuer key must
	// carry parameters.
	final iaik.security.dsa.DSAPublicKey newDSAKey = new iaik.security.dsa.DSAPublicKey(
		subjectDSAKey.getY(), issuerDSAKey.getParams().getP(),
		issuerDSAKey.getParams().getQ(), issuerDSAKey.getParams().getG());

	return newDSAKey;
    }

    protected PublicKey generatePublicKey(final AlgorithmParameterSpec paramSpec,
	    final PublicKey subjectKey) {
	// No conversion is done here: paramSpec must be a DSAParameterSpec and subjectKey an IAIK DSA
	// key, or the casts throw.
	final DSAParameterSpec dsaParamSpec = (DSAParameterSpec) paramSpec;
	final iaik.security.dsa.DSAPublicKey subjectDSAKey = (iaik.security.dsa.DSAPublicKey) subjectKey;
	final iaik.security.dsa.DSAPublicKey newDSAKey = new iaik.security.dsa.DSAPublicKey(
		subjectDSAKey.getY(), dsaParamSpec);
	return newDSAKey;
    }

    /** returns the handled type */
    protected String getHandledType() {
	return TYPE;
    }
}
