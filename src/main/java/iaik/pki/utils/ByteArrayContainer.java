package iaik.pki.utils;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/*
 * A simple wrapper class for byte arrays. 
 * Used for collection and map operations.
 */
public class ByteArrayContainer {
  /**
   * Equality and hash code follow the array content, so byte arrays can serve as map keys. The
   * array is stored by reference, so changing it after insertion breaks lookups.
   */
  byte[] value_;
  

  public ByteArrayContainer(byte[] value) {
    if (value == null) {
      throw new NullPointerException("Parameter \"value\" must not be null!");
    }
    value_ = value;
  }

  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object other) {
    boolean equal = false;
    
    if (this == other) {
      equal = true;
    }
    else {
      if (other instanceof ByteArrayContainer) {
        equal = CryptoUtils.equalsBlock(value_, ((ByteArrayContainer) other).value_);
      }
    }
    return equal;
  }
  

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return Util.calculateHashCode(value_);
  }
  

  /**
   * @return Returns the value.
   */
  public byte[] getValue() {
    return value_;
  }
  

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    if (value_ != null) {
      return Util.toString(value_);
    }
    return "";
  }
    
}
