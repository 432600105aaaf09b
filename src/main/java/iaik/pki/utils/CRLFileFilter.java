/*
 * Accepts a file when its name ends with a dot plus one of the listed extensions; the dotted
 * suffixes are built once at class load.
 */
package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

public class CRLFileFilter implements FileFilter {
  public static final String[] FILENAME_EXTENSIONS = new String[] { "crl", "pem" };
  private static String[] suffixes_;
  
  static {
    suffixes_ = new String[FILENAME_EXTENSIONS.length];
    
    for (int i = 0; i < FILENAME_EXTENSIONS.length; i++) {
      // "crl" becomes ".crl", so a name like "xcrl" is rejected.
      suffixes_[i] = "." + FILENAME_EXTENSIONS[i];
    }
  }


  /* (non-Javadoc)
   * @see java.io.FileFilter#accept(java.io.File)
   */
  public boolean accept(File file) {
    String name = file.getName();
    
    for (int i = 0; i < suffixes_.length; i++) {
      // Case-sensitive: "ca.CRL" is not accepted.
      if (name.endsWith(suffixes_[i])) {
        return true;
      }
    }
    return false;
  }

}
