package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;

import java.security.Principal;
import java.util.Enumeration;

/**
 * Compares X.500 distinguished names by their normalized encodings.
 * Principals passed to this class must be instances of
 * iaik.asn1.structures.Name.<BR><BR>
 * 
 * To allow further customization, one can set a
 * new standard normalizer through 
 * X500Normalizer.setDefault(X500Normalizer normalizer). 
 */
public abstract class X500Normalizer {
    
    private static X500Normalizer defaultNormalizer;
    
    protected X500Normalizer() {}
    
    public static void setDefault(X500Normalizer normalizer) {
    	defaultNormalizer = normalizer;  
    }
    
    public static X500Normalizer getDefault() {
    	// After setDefault(null), the next call installs a new StandardX500Normalizer.
    	if (defaultNormalizer == null) {
    		defaultNormalizer = new StandardX500Normalizer();  
    	}
    	
    	return defaultNormalizer;
    }
    
    public abstract byte[] getNormalized(Name n);
    
    public byte[] getNormalized(Principal pr) {
  
    	// Any other Principal, including null, is rejected here.
    	if (!(pr instanceof Name)) {
    		throw new IllegalArgumentException("Principal must be a Name");  
    	}
    	
    	return getNormalized((Name) pr);  
    }
    
    public boolean equals(Principal pr1, Principal pr2) {
  
    	byte[] n1 = getNormalized(pr1);
    	byte[] n2 = getNormalized(pr2);
    	
    	// Two names are equal when their normalized encodings match byte for byte.
    	return CryptoUtils.equalsBlock(n1, n2);  
    }
    
    public boolean equals(Principal pr, Enumeration e) {
  
    	byte[] norm = getNormalized(pr);
    	
    	// Returns on the first match, and an empty enumeration gives false. Every element must be
    	// a Principal.
    	while (e.hasMoreElements()) {
    		Principal next = (Principal) e.nextElement(); 
    		
    		if (CryptoUtils.equalsBlock(norm, getNormalized(next))) {
    			return true;
    		}
    	}
    	
    	return false;
    }
}
