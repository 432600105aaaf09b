package iaik.pki.config.plain;

import iaik.pki.config.ParserException;

/**
 * Shared helpers that read typed values from a Section. For each reader, an absent parameter
 * either yields a fixed fallback value or raises ParserException, depending on canBeNull.
 */
abstract class AbstractPlainLoader {

  /**
   * @param section the Section to read from
   * @param param the name of the parameter to read
   * @param canBeNull indicated whether the parameter may be <code>null</code>
   * @throws ParserException in case of error
   */
  static String readString(Section section, String param, boolean canBeNull) throws ParserException {
    // Only this reader accepts a null section. It then returns null even when canBeNull is false.
    if (section == null) {
      return null;
    }
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        return null;
      }
      else {
        throw new ParserException("Parameter " + param + " of section " + section.getName() + " must not be null.",
                                  null, "PlainConfigFactory:0");
      }
    }
    return section.getParameter(param);
  }

  /**
   * @param section the Section to read from
   * @param param the name of the parameter to read
   * @param canBeNull indicates whether the parameter may be <code>null</code>
   * @param mustBePositive indicates whether the parameter must be positive
   * @return the read value
   * @throws ParserException in case of error
   */
  static int readInt(Section section, String param, boolean canBeNull, boolean mustBePositive) throws ParserException {
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        // -1 marks an absent value. With mustBePositive set, a configured value can never be -1,
        // so callers can tell the two apart.
        return -1;
      }
      else {
        throw new ParserException("Parameter " + param + " of section " + section.getName() + " must not be null.",
                                  null, "PlainConfigFactory:0");
      }
    }
    try {
      int ret = Integer.parseInt(section.getParameter(param));
      // Zero passes this check; only values below zero are rejected.
      if ((mustBePositive) && (ret < 0)) {
        throw new ParserException("Parameter " + param + " of section " + section.getName() + " must not be negative.",
                                  null, "PlainConfigFactory:1");
      }
      return ret;
    }
    catch (NumberFormatException e) {
      // Also reached for values outside the int range, e.g. "2147483648", and for text with
      // surrounding blanks, since parseInt does not trim.
      throw new ParserException("Parameter " + param + " of section " + section.getName()
                                + " must is not a valid integer.",
                                null, "PlainConfigFactory:2");
    }
  }

  /**
   * @param section the Section to read from
   * @param param the name of the parameter to read
   * @param canBeNull indicated whether the parameter may be <code>null</code>
   * @return the value
   * @throws ParserException in case of error
   */
  static long readLong(Section section, String param, boolean canBeNull) throws ParserException {
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        // There is no sign check here, so an explicit -1 looks the same as an absent value.
        // Callers test getParameter for presence instead.
        return -1;
      }
      else {
        throw new ParserException("Parameter " + param + " of section " + section.getName() + " must not be null.",
                                  null, "PlainConfigFactory:0");
      }
    }
    try {
      long ret = Long.parseLong(section.getParameter(param));
      return ret;
    }
    catch (NumberFormatException e) {
      throw new ParserException("Parameter " + param + " of section " + section.getName()
                                + " must is not a valid long value.",
                                null, "PlainConfigFactory:1");
    }
  }

  /**
   * @param section the Section to read from
   * @param param the name of the parameter to read
   * @param canBeNull indicated whether the parameter may be <code>null</code>
   * @return the value
   */
  static boolean readBoolean(Section section, String param, boolean canBeNull) throws ParserException {
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        return false;
      }
      else {
        throw new ParserException("Parameter " + param + " of section " + section.getName() + " must not be null.",
                                  null, "PlainConfigFactory:0");
      }
    }
    // Only "true" in any letter case gives true. Any other text, such as "yes" or "1", silently
    // gives false.
    boolean ret = Boolean.valueOf(section.getParameter(param)).booleanValue();
    return ret;
  }

}
