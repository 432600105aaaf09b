package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Hashtable;

/**<p>This class presents generic implementation of 
 <code>CertStoreParameters</code> interface.
*/
public class GenericCertStoreParameters implements CertStoreParameters {
  /** identifier for certstore*/
  protected    String id_;
  /** is certstore read only? */  
  protected   boolean      isReadOnly_;
  /** store type */
  protected   String      type_;
  
  /**<p>Constructor receives certstore identifier as parameter.*/
  public GenericCertStoreParameters(String identifier,
    boolean isReadOnly, String type) {
  	if (identifier == null) {
  		throw new NullPointerException("id mustn't be null");
  	}
 
  	id_ = identifier;
  	// id_ is assigned before the check, but a failed check throws, so no instance holding a
  	// rejected id is returned.
  	if (!checkStoreId(id_)) {
  		throw new IllegalArgumentException("Id \"" + id_
				+ "\" is nod a valid certsote id.");
  	}
    isReadOnly_ = isReadOnly;
    // The type is not checked and may be null.
    type_ = type;
  }
  
  /** Sets the type of the corresponding <code>CertStore</code>.
   * @param type the type of the certstore. */
  public void setType(String type) {
  	type_ = type;
  }

  /**
   * Gets the <code>id</code> of the <code>CertStore</code>.
   * 
   * @return The id of the <code>CertStore</code>.
   */
  public String getId() {
    return id_;
  }

  /**<p>Gets whether the <code>CertStore</code> shall be read only.</p>
   * @return <code>true</code>, if the <code>CertStore</code> shall be 
   * read only; otherwise <code>false</code>.
   */
  public boolean isReadOnly() {
    return isReadOnly_;
  }

  /** <p>Gets the type of the corresponding <code>CertStore</code>.</p>
   * @return the type of the corresponding <code>CertStore</code>.
   */
  public String getType() {
    return type_; 
  }
  
  /** Checks that the id can be used as a hash table key. */
  private boolean checkStoreId(String id) {
  	// Stores a marker under the id and reads it back. Any exception, or a different value coming
  	// back, counts as an invalid id.
  	try {	 
	  	Hashtable test = new Hashtable(1);
	  	Integer intTest = new Integer(100);
	  	test.put(id, intTest);
	  	Object retrievedTest = test.get(id);
	  	if (retrievedTest.equals(intTest)) {
	  		return true;
	  	} else {
	  		return false;
	  	}
  	} catch (Exception ex) {
  		return false;
  	}
  }
}
