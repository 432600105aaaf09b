/*
 * Validates one certificate from the command line. The first argument's file supplies the target,
 * then each following option and file pair adds that file's certificates to the anchors if the
 * option is exactly "-t" and to the intermediates otherwise. The lists become arrays for
 * SimplePKI.validateCertificate, and the verdict and full result are printed.
 */
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.PKIResult;
import iaik.pki.SimplePKI;
import iaik.pki.utils.CertStreamParser;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a certificate with SimplePKI.
 *
 * Usage: ValidateCertificate target.pem [-i intermediate.pem]... -t anchor.pem [-t anchor.pem]...
 * Each file holds certificates as DER, PEM, PKCS#7 or PkiPath.
 */
@SuppressWarnings("unchecked")
public class ValidateCertificate {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: ValidateCertificate target [-i intermediate]... -t anchor [-t anchor]...");
      System.exit(2);
    }
    TransactionId tid = new TransactionIdImpl("example");
    // Only the first certificate of the target file is used; a file that parses to no certificates
    // makes get(0) throw IndexOutOfBoundsException.
    X509Certificate target = (X509Certificate) read(args[0], tid).get(0);
    List intermediates = new ArrayList();
    List anchors = new ArrayList();
    // Steps through pairs starting at index 1; a trailing option with no file after it is ignored,
    // e.g. with five arguments the pairs at 1–2 and 3–4 are read and none is left over.
    for (int i = 1; i + 1 < args.length; i += 2) {
      (args[i].equals("-t") ? anchors : intermediates).addAll(read(args[i + 1], tid));
    }
    PKIResult result = SimplePKI.validateCertificate(tid,
        (X509Certificate[]) anchors.toArray(new X509Certificate[0]),
        (X509Certificate[]) intermediates.toArray(new X509Certificate[0]), target);
    System.out.println(target.getSubjectDN() + ": " + (result.isCertificateValid() ? "VALID" : "NOT VALID"));
    System.out.println(result);
  }

  private static List read(String file, TransactionId tid) throws Exception {
    try (InputStream in = new FileInputStream(file)) {
      return new ArrayList(CertStreamParser.parseCertStream(in, tid));
    }
  }
}
