/*
 * Renders a long as a fixed-width string, dividing it by factor until it fits and appending a
 * multiplier letter such as k or M. The constructors and getInstance only set the factor,
 * thousands separator, decimal separator, justification and suffix table. format(long,int,int,int)
 * does all the work, and the shorter overloads delegate to it. Each try regroups the integer part,
 * appends decimals from the accumulated remainder, trims those decimals to fit, then adds inset
 * and suffix.
 */
package de.priritor;

/**
* Formatting numbers in un-grammatical numeric-multiplier-format.<br/>
* e.g. 1.000.000 B/s => 1 MB/s
*/
public class FieldFormatter {
  /**
   * Created on first getInstance call with factor 1000, ',' and '.', right-justified.
   */
  static FieldFormatter instance;
  /**
   * One suffix per power of factor; index 0 is '\0', so unscaled values get no suffix.
   */
  static char[] default_facchar = { '\0', 'k', 'M', 'G', 'T', 'P' };
  boolean leftjust = false;
  /**
   * Text placed between number and suffix letter; its length counts against width.
   */
  String inset = "";
  int factor;
  char facsep, decsep;
  char[] facchar;

  public FieldFormatter(int factor, char facsep, char decsep, boolean leftjust) {
    this.factor = factor;
    this.facsep = facsep;
    this.decsep = decsep;
    this.leftjust = leftjust;
    this.facchar = default_facchar;
  }

  public static FieldFormatter getInstance() {
    if (instance == null) {
      instance = new FieldFormatter();
    }
    return instance;
  }

  public FieldFormatter(int factor, char facsep, char decsep) {
    this(factor, facsep, decsep, false);
  }

  public FieldFormatter() {
    this(1000);
  }

  /**
  * @param factor usually 1000 for SI-units or 1024 for binary-units
  */
  public FieldFormatter(int factor) {
    this(factor, ',', '.');
  }

  public void setInset(String inset) {
    this.inset = inset;
  }

  /**
  * @param value number to format
  * @param width wanted width of returned String. If it cannot be formatted within this width, decimals are cut from the right side and a larger multiplier is tried.
  * @param maxDecimals maximum number of decimals in the result.
  */
  public String format(long value, int width, int maxDecimals) {
    return format(value, width, maxDecimals, 0);
  }

  public String format(long value, int width) {
    return format(value, width, width);
  }

  /**
   * scales divides value by factor that many times before the first try, keeping the remainders as
   * decimals. The result is left-padded with spaces unless leftjust, and can still exceed width
   * once the last suffix is reached.
   */
  public String format(long value, int width, int maxDecimals, int scales) {
    long fraction = 0;
    final char sign;
    if (value < 0) {
      sign = '-';
      value = -value;
    } else {
      sign = '\0';
    }
    int fac = 0;
    while (scales > 0) {
      // Each remainder is scaled by factor^fac so fraction stays in units of the original value,
      // e.g. 1234567 with scales 1 gives value 1234, fraction 567, fac 1.
      long rest = value % factor;
      int loop = fac;
      while (loop-- > 0) {
        rest *= factor;
      }
      fraction += rest;
      value /= factor;
      scales--;
      fac++;
    }
    boolean first = true;
    StringBuilder sb = new StringBuilder(width + 10);
    boolean fracRequested;
    do {
      if (first) {
        first = false;
      } else {
        long rest = value % factor;
        int loop = fac;
        while (loop-- > 0) {
          rest *= factor;
        }
        value /= factor;
        fac++;
        fraction += rest;
      }
      sb.setLength(0);
      // Groups of three are zero-padded so inner groups keep three digits (1,005, not 1,5), then
      // the padding and separators are stripped from the front, e.g. 1234 builds "001,234" and
      // ends as "1,234"; zero strips to empty.
      if (facsep != '\0') {
        long remain = value;
        int pos = 0;
        do {
          int div = (int)(remain % 1000L);
          if (pos > 0) {
            sb.insert(0, facsep);
          }
          sb.insert(0, div);
          if (div < 100) sb.insert(0, '0');
          if (div < 10) sb.insert(0, '0');
          remain /= 1000L;
          pos++;
        } while (remain > 0);
        while (sb.length() > 0 && (sb.charAt(0) == '0' || sb.charAt(0) == facsep)) {
          sb.deleteCharAt(0);
        }
      } else {
        sb.append(value);
      }
      if (maxDecimals > 0 && fraction > 0 && decsep != '\0') {
        // decimal-output requested
        fracRequested = true;
        sb.append(decsep);
        StringBuilder sf = new StringBuilder();
        long divisor = 1;
        for (int i = 0; i < fac; i++) divisor *= factor;
        long rem = fraction;
        // Long division of fraction by factor^fac yields fac*3 digits, e.g. 567 over 1000 gives
        // "567", and 512 over 1024 gives "500".
        for (int i = 0; i < fac * 3; i++) {
          rem *= 10;
          sf.append(rem / divisor);
          rem %= divisor;
        }
        int len = sf.length();
        if (len > maxDecimals) {
          len = maxDecimals;
        }
        sf.setLength(len);
        sb.append(sf.toString());
      } else {
        fracRequested = false;
      }
      // Restores the zero stripped above for a zero integer part, e.g. ".5" becomes "0.5".
      if (sb.length() <= 0 || sb.charAt(0) == decsep) {
        sb.insert(0, '0');
      }
      if (sign != '\0') sb.insert(0, sign);
      // Leaves room for inset and suffix letter when this power has one.
      final int actualwidth = facchar[fac] != '\0' ? width - (inset.length() + 1) : width;
      // Only decimals are cut; the integer part is never shortened, so a too-wide result falls
      // through to the next multiplier.
      if (fracRequested) {
        // cut tailing chars until at decsep:
        while (sb.length() > actualwidth) {
          final char c = sb.charAt(sb.length() - 1);
          sb.setLength(sb.length() - 1);
          if (c == decsep) {
            break;
          }
        }
        // and cut away decsep itself if there are no more decimals:
        if (sb.charAt(sb.length() - 1) == decsep) {
          sb.setLength(sb.length() - 1);
        }
      }
      if (facchar[fac] != '\0') {
        sb.append(inset);
        sb.append(facchar[fac]);
      }
    } while (sb.length() > width && fac < facchar.length - 1);
    if (!leftjust) {
      while (sb.length() < width) {
        sb.insert(0, ' ');
      }
    }
    return sb.toString();
  }
}
