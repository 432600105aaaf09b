/*
 * Parses a line-based configuration into an ordered list of Section objects in one pass inside the
 * constructor; callers then look sections up by name. Each line is classified in turn as blank,
 * comment, continuation value, section header or key = value parameter, with pendingKey as the
 * only state linking a key that has an empty value to an indented line that may follow. Repeated
 * section names give separate Section objects, returned in file order by getSections.
 */
package iaik.pki.config.plain;

import iaik.pki.config.ParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads a plain configuration file into its sections.
 * <p>
 * The format:
 * <ul>
 * <li><code>[Name]</code> starts a section; the same name may appear more than once;</li>
 * <li><code>key = value</code> sets a parameter of the current section; keys are
 * case-sensitive and may contain dots; key and value are trimmed;</li>
 * <li>a line whose first non-blank character is <code>#</code> is a comment, as are blank
 * lines;</li>
 * <li>a key with an empty value (<code>jdbcurl =</code>) takes its value from the next line if
 * that line is indented; an indented line that follows no such key is ignored.</li>
 * </ul>
 * The stream is read as UTF-8 and is not closed.
 */
public class PlainReader {

  /** All sections, in file order. */
  protected Vector sections_ = new Vector();

  /**
   * Reads all sections from the given stream.
   *
   * @param is the stream to read
   * @throws ParserException if the stream cannot be read or holds a line that is neither a
   *                         section header, a parameter nor a comment
   */
  public PlainReader(InputStream is) throws ParserException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    Section current = null;
    // key of the last "key =" line, waiting for its value on an indented line
    String pendingKey = null;
    int lineNo = 0;
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        lineNo++;
        String trimmed = line.trim();
        if (trimmed.length() == 0) {
          continue;
        }
        if (trimmed.startsWith("#")) {
          // A comment between a "key =" line and its indented value breaks the link, so the key
          // keeps its empty value.
          pendingKey = null;
          continue;
        }
        // Indentation is judged on the untrimmed line; trimmed is non-empty here, so charAt(0) is
        // in range.
        boolean indented = Character.isWhitespace(line.charAt(0));
        // current cannot be null here, because pendingKey is only set after a parameter has been
        // stored in an existing section.
        if (indented && (pendingKey != null)) {
          current.setParameter(pendingKey, trimmed);
          pendingKey = null;
          continue;
        }
        // Any non-indented line ends the wait, so "key =" followed directly by another parameter
        // or header leaves the value empty.
        pendingKey = null;
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
          // The bracketed name is trimmed, so "[ Name ]" is found by getSections("Name").
          current = new Section(trimmed.substring(1, trimmed.length() - 1).trim());
          sections_.addElement(current);
          continue;
        }
        // Splits at the first '=' only, so "a = b = c" stores key "a" with value "b = c".
        int eq = trimmed.indexOf('=');
        if (eq < 0) {
          if (indented) {
            // continuation of a commented-out key
            continue;
          }
          // The identifiers end in ":0", ":1" or ":2" after the class name, telling the three
          // failure kinds apart.
          throw new ParserException("Line " + lineNo + " is neither a section header nor a parameter: " + trimmed,
                                    null, getClass().getName() + ":0");
        }
        if (current == null) {
          throw new ParserException("Parameter in line " + lineNo + " is outside of any section.",
                                    null, getClass().getName() + ":1");
        }
        String key = trimmed.substring(0, eq).trim();
        String value = trimmed.substring(eq + 1).trim();
        current.setParameter(key, value);
        // The empty value is stored first, so the key exists even if no continuation follows; an
        // indented next line then replaces it through setParameter.
        if (value.length() == 0) {
          pendingKey = key;
        }
      }
    }
    catch (IOException e) {
      // Line numbers in the messages count every physical line, blank and comment lines included.
      throw new ParserException("Cannot read plain configuration.", e, getClass().getName() + ":2");
    }
  }

  /**
   * Returns all sections of the given name.
   *
   * @param name the section name, without brackets
   * @return the sections of that name in file order; an empty array if there is none
   */
  public Section[] getSections(String name) {
    Vector found = new Vector();
    for (int i = 0; i < sections_.size(); i++) {
      Section s = (Section) sections_.elementAt(i);
      if (s.getName().equals(name)) {
        found.addElement(s);
      }
    }
    Section[] ret = new Section[found.size()];
    found.copyInto(ret);
    return ret;
  }

  /**
   * Returns the first section of the given name.
   *
   * @param name the section name, without brackets
   * @return the first section of that name, or <code>null</code> if there is none
   */
  public Section getSection(String name) {
    Section[] s = getSections(name);
    // Unlike getSections, which returns an empty array, this returns null when no section has the
    // name.
    return (s.length > 0) ? s[0] : null;
  }
}
