package iaik.pki.store.certstore.directory.indexed;

import java.io.File;
import java.io.FileFilter;

 /**
  * A simple file filter that accepts all filenames that end with .der
  */
 class CertStoreFileFilter implements FileFilter {

  /**
   * Returns true if the given file name ends with ".der"
   * @param file_  file or directory to be tested for its "der" extension
   * @return  true, if file name ends with ".der", false otherwise
   */
  public boolean accept(File file_) {
    String name = file_.getName();
    // The match is case sensitive, so a name ending in ".DER" is rejected. A directory named
    // "*.der" is accepted.
    if (!name.endsWith(".der")) {
      return false;
    }

    return true;
  }
}
