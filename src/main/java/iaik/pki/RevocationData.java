package iaik.pki;

/**
 * Holds a URI together with its type.
 *
 */
class RevocationData {

    /**
     * Contains the URI.
     */
    String uri_;
    
    /**
     * Contains something that tells us the type of the URI.
     */
    String type_;
    
    /**
     * Creates a RevocationData instance for the specified uri and type.
     * @param type The type of the uri.
     * @param uri The uri itself.
     */
    RevocationData(String type, String uri) {
        // Both values are required, so hashCode and equals never dereference null.
        if (type == null) {
            throw new NullPointerException("Type must not be null.");
        }
        if (uri == null) {
            throw new NullPointerException("URI must not be null.");
        }
        uri_ = uri;
        type_ = type;
    }
    
    /**
     * Calculates a hashcode for the combination of the uri and the type.
     * @return Hashcode according to concatnated type and uri.
     */
    public int hashCode() {
        // ("a","bc") and ("ab","c") share a hash code but are not equal. Equal fields always give
        // equal hashes.
        return type_.concat(uri_).hashCode();
    }
    
    public boolean equals(Object obj) {
    	RevocationData rd = null;
    	// A null argument fails instanceof and yields false.
    	if (obj instanceof RevocationData) {
    		rd = (RevocationData)obj;
    	} else {
    		return false;
    	}
    	if (rd.type_.equals(type_) && rd.uri_.equals(uri_)) {
    		return true;
    	}
    	return false;
    }
    
}
