/*
 * Supplies the working public key for each step of path validation when a key algorithm lets its
 * domain parameters be left out of a certificate. A static registry maps algorithm names to
 * handler instances and is filled once at class load. getInitKey completes the trust anchor's key
 * from the user configuration, and getKey completes each later subject key from the issuer's key.
 * Keys whose algorithm has no handler, or which already carry parameters, pass through unchanged.
 * Subclasses say which algorithm they serve, whether a key has its parameters, and how to build a
 * complete key.
 */
package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Completes public keys whose parameters are inherited from the issuer or
 * provided by the user.
 */
abstract class KeyHandler {

  /**
   * user logging facility
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * a map of registered key handlers, keyed by algorithm name
   */
  protected static Map keyHandlers_ = new HashMap();
  
  static {
    // The map keys must equal PublicKey.getAlgorithm of the keys to be completed, since getInitKey
    // and getKey look handlers up by that value.
    keyHandlers_.put("DSA", new DSAKeyHandler());
    
    log_.debug(null, "Registered DSA KeyHandler.", null);
    
    // Only one elliptic-curve handler is registered: the one loaded by reflection when Eccelerate
    // is installed, otherwise ECDSAKeyHandler; if loading fails, only a warning is logged and EC
    // keys then pass through unchanged.
    if (Configurator.isEccelerateInstalled()) {
      try {
        Class clazz = Class.forName("iaik.pki.pathvalidation.ECCelerateECDSAKeyHandler");
        KeyHandler eccelerateKeyHandler = (KeyHandler)clazz.newInstance();
        
        keyHandlers_.put(eccelerateKeyHandler.getHandledType(), eccelerateKeyHandler);
        
        log_.debug(null, "Registered Eccelerate KeyHandler.", null);
      } catch (Exception e) {
        log_.warn(null, "Could not install IAIK Eccelerate key handler.", null);
      }
    } else {
      try {
        keyHandlers_.put("ECDSA", new ECDSAKeyHandler());
        
        log_.debug(null, "Registered ECDSA KeyHandler.", null);
      } catch (NoClassDefFoundError e) {
        log_.warn(null, "Could not register ECDSA KeyHandler.", null);
      }
    }
  }

  /**
   * @return the algorithm type handled by this handler
   */
  protected abstract String getHandledType();

  /**
   * @param key  a certificate's public key
   * @return weather the given key has all parameters to operate
   */
  protected abstract boolean checkParams(PublicKey key);

  /**
   * @param issuer   public key of the issuer
   * @param subject  subject's public key without parameters
   * @return a new public key with the parameters of the issuer's public key
   */
  protected abstract PublicKey generatePublicKey(PublicKey issuer, PublicKey subject);

  /**
   * 
   * @param key      the parameters provided by the user
   * @param subject  subject's public key without parameters
   * @return a new public key with the given parameters
   */
  protected abstract PublicKey generatePublicKey(AlgorithmParameterSpec key, PublicKey subject);
  
  /**
   *
   * @param algorithmtype The required algorithm type
   * @return true if the key can be used by this KeyHandler
   */
  protected boolean checkKey(String algorithmtype) {
    // Exact, case-sensitive comparison; a null argument throws NullPointerException.
    return algorithmtype.equals(this.getHandledType());
  }

  /**
   *  generates the initial key used for validation of the first certificate
   *
   *  @param cert   the trust anchor's certificate
   *  @param config configuration of the validation process
   *  @param tid    the current transaction ID
   *  @return PublicKey the public key resulting from the algorithm of
   *                trust anchor check and optional additional
   *                parameters provided by the user.
   */
  protected static PublicKey getInitKey(X509Certificate cert, 
                                        ValidationConfiguration config, 
                                        TransactionId tid) 
           throws ValidationException
  {

    PublicKey publicKey = cert.getPublicKey();

    String keyAlgorithm = publicKey.getAlgorithm();

    KeyHandler keyHandler = null;

    // Fallback order: a key that already has its parameters, then a key built from a user
    // parameter spec, then the public key of a user-supplied certificate; validation fails only
    // when all of these are missing.
    keyHandler = (KeyHandler) keyHandlers_.get(keyAlgorithm);

    // no key handler registered for this algorithm
    if(keyHandler == null) { 

      return publicKey;

    } else { // there is a key handler for this algorithm

      if(!keyHandler.checkParams(publicKey)) {
        log_.debug(tid, "Subject public key of trust anchor certificate has no parameters.", null);
      } else {
        return publicKey;
      }

      AlgorithmParameterSpec publicKeyParams  = config.getPublicKeyParamsAsSpec(cert);
      
      if (publicKeyParams == null) {
        log_.debug(tid, "No public parameters spec provided by user.", null);
      } else {
        log_.debug(tid, "Generating new DSA public key from trust anchor subject key and user defined parameters", null); 
        return keyHandler.generatePublicKey(publicKeyParams, publicKey);
      }  
      
      X509Certificate c = config.getPublicKeyParamsAsCert(cert);
      
      // The user certificate's key is returned as is, replacing the anchor key rather than being
      // combined with it.
      publicKey = (c == null) ? null : c.getPublicKey();

      if (publicKey == null ) {
        log_.error(tid,"No public key specified by user.",null);

        throw new ValidationException("Subject public key of trust anchor certificate has no parameters\n",
                                      null,
                                      "iaik.pki.pathvalidation.KeyHandler:"+1);
      } else {
        log_.debug(tid,"public key specified by user:\n" + publicKey.toString(),null);
      }
    }

    return publicKey;

  }


  /**
   * Returns the key for verifying the next certificate: subjectKey itself, unless its algorithm
   * has a handler and its parameters are missing, in which case a new key carrying the issuer
   * key's parameters is built. Passing the completed key of the previous step as issuerKey lets
   * parameters inherited at the anchor carry down the chain.
   */
  protected static PublicKey getKey(PublicKey subjectKey, PublicKey issuerKey, TransactionId tid) {

    KeyHandler keyHandler   = null;

    String keyAlgorithm = subjectKey.getAlgorithm();

    keyHandler = (KeyHandler) keyHandlers_.get(keyAlgorithm);

    if(keyHandler == null) { // no key handler registered for this algorithm
      return subjectKey;
    }

    // there is a key handler for this algorithm

    if(!keyHandler.checkParams(subjectKey)) {
      if( log_.isDebugEnabled()) {
        log_.debug(tid, subjectKey.getAlgorithm() + " key has no parameters included.", null);
      }

      subjectKey = keyHandler.generatePublicKey(issuerKey, subjectKey);
      log_.debug(tid, "new working key generated: " + subjectKey.toString(), null);
    }

    return subjectKey;
  }

}
