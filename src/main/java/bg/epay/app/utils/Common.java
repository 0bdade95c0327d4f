/*
 * Static helpers used across the app, grouped into nested classes. They cover intent and
 * permission checks, array joining, string resource resolution, truthiness tests, and regex-based
 * input validation. They also handle currency conversion and display, integer cent amounts with
 * separators, dates as Unix seconds through Calendar in the default time zone, and whitespace and
 * length formatting. The nested classes call each other: phone validation strips spaces through
 * Formatting, amount validation uses the Amount limits, and Currency formats cents through Amount
 * and converts BGN to EUR. The only mutable state is Currency.DEFAULT.
 */
package bg.epay.app.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Common {

  private Common() {
  }

  /**
   * Returns true only when some installed activity can handle the intent, because resolveActivity
   * returns null otherwise.
   */
  public static boolean validateIntent(Context ctx, Intent intent) {
    if (ctx == null || intent == null) {
      return false;
    }
    PackageManager pm = ctx.getPackageManager();
    ComponentName cn = intent.resolveActivity(pm);
    return cn != null;
  }

  /**
   * A null context or permission returns true rather than false, so callers treat an
   * undeterminable check as granted.
   */
  public static boolean validatePermissions(Context ctx, String permission) {
    if (ctx == null || permission == null) {
      return true; // cannot determine
    }
    return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;

  }

  public static boolean validatePermissions(Context ctx, String[] permissions) {
    if (ctx == null || permissions == null || permissions.length == 0) {
      return true; // cannot determine or unneeded as well
    }
    // Null entries are skipped. The first permission not granted returns false, so an array
    // holding only nulls counts as granted.
    for (String permission : permissions) {
      if (permission == null) {
        continue;
      }
      if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Always returns true; the label is the clip description shown by the system, not part of the
   * copied text.
   */
  public static boolean copyToClipboard(Context ctx, String text, String label) {
    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText(label, text);
    clipboard.setPrimaryClip(clip);
    return true;
  }

  /**
   * Collections are converted to arrays. Arrays of any type, including primitive arrays, are read
   * through reflection. For example, join(",", new int[]{1, 2}) gives "1,2", while a non-array
   * object gives "undefined".
   */
  public static String join(String delimeter, Object array) {
    if (array == null) {
      return "null";
    } else if (array instanceof Collection) {
      array = ((Collection) array).toArray();
    } else if (array.getClass().isArray() == false) {
      return "undefined";
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0, ln = Array.getLength(array); i < ln; i++) {
      Object value = Array.get(array, i);
      if (i != 0) {
        sb.append(delimeter);
      }
      sb.append(value == null ? "null" : value.toString());
    }
    return sb.toString();
  }

  /**
   * Resolves supplied value into string.
   * <p>
   * Note: If the supplied object is an <code>Integer</code> and a context is given, then 0 yields <code>null</code>, and non-0 values are interpreted as string resources of the context, with the format arguments passed along.
   * <p>
   * Note: Otherwise the string value of the object is used as a java format string when arguments are supplied; no checks are performed to the format and examine for possible exceptions; It is assumed that the string is pre-validated RUN-TIME or written as a fixed constant.
   *
   * @param ctx    The context to resolve resources with
   * @param what   The value to resolve; an <code>Integer</code> is processed against the supplied context as
   * {@link Context#getString(int, Object...)  <code>Context.getString(int, Object[])</code>}
   * @param params If provided will be passed to the targeted get or format function
   * @return resolved string value
   */
  public static String resolveString(Context ctx, Object what, Object... params) {
    if (what == null) {
      return "null";
    }

    // An Integer with a null context is not treated as a resource; it falls through to toString,
    // so resolveString(null, 5) gives "5".
    final boolean isInt = (what instanceof Integer);

    if (isInt && ctx != null) {
      final int resource = (int) what;
      if (resource == 0) {
        return null;
      }
      return params != null
          ? ctx.getString(resource, params)
          : ctx.getString(resource);
    }

    // When called with no extra arguments, params is an empty array rather than null, so
    // String.format still runs and any "%" in the value is read as a format specifier.
    return params != null
        ? String.format(what.toString(), params)
        : what.toString();
  }

  /**
   * Determines if string has value or not.
   *
   * @param val The value to examine
   * @return <code>true</code> if has value and <code>false</code> otherwise
   */
  public static boolean asBool(final String val) {
    return val != null && val.trim().isEmpty() == false;
  }

  /**
   * Zero-like values count as false: null, numbers whose intValue is 0 (so 0.5 is false too),
   * blank strings, and strings such as "0", "00.0" or "0,00". Any other object, including "false",
   * is true.
   */
  public static boolean asProgrammingBool(final Object val) {

    if (val == null) {
      return false;
    }
    if (val instanceof Number && ((Number) val).intValue() == 0) {
      return false;
    }
    if (val instanceof String) {
      String temp = ((String) val).trim();
      if (temp.isEmpty() || temp.matches("^0+(?:[.,]0+)?$")) {
        return false;
      }
    }
    // anything else that is not NULL counts as true
    return true;
  }

  /**
   * Evaluates the given string for positive or negative value. See
   * {@link Common#asBool(String) asBool} for more details.
   *
   * @param ctx        the context to use for {@link Context#getString(int, Object[])
   * Context.getString} if required
   * @param val        the value to check for
   * @param resId      the resource id to use as <code>value</code> if <code>val</code>
   *               does not have value
   * @param resFormat the format arguments to apply
   * @return {@code String|null} If val has value (that is if evaluates to true by asBool
   * function) then val is returned, else any formats are applied before returning
   * that value.
   */
  public static String evalString(Context ctx, String val, Object resId, Object... resFormat) {
    if (asBool(val) == true) {
      return val;
    }
    return resolveString(ctx, resId, resFormat);
  }

  public static String formatExceptionForUI(Exception ex) {
    // Keeps only the characters that are not lowercase ASCII letters, so IllegalStateException
    // becomes "ISE". "DEx" is used when nothing remains, for example for an anonymous class whose
    // simple name is empty.
    final String initials = ex.getClass().getSimpleName().replaceAll("[a-z]", "");
    return initials.isEmpty() ? "DEx" : initials;
  }

  public static float clamp(float val, float min, float max) {
    if (val < min) {
      return min;
    }
    if (val > max) {
      return max;
    }
    return val;
  }

  public static int clamp(int val, int min, int max) {
    if (val < min) {
      return min;
    }
    if (val > max) {
      return max;
    }
    return val;
  }

  public final static class Validation {

    private Validation() {
    }

    /**
     * Length is checked on the untrimmed string, while blankness is checked on the trimmed one, so
     * surrounding spaces count toward maxlen.
     */
    public static boolean isValidString(String s, int maxlen) {
      if (s == null)
        return false;

      int l = s.length();

      return (s.trim().length() != 0) && (l <= maxlen);
    }

    public static boolean isBase32String(String v) {
      String pat = "^[ABCDEFGHIJKLMNOPQRSTUVWXYZ234567]+=*$";

      return Pattern.matches(pat, v);
    }

    public static boolean is10DigitCode(String input) {
      if (input == null) {
        return false;
      }
      return Pattern.matches("^\\d{10}$", input);
    }

    public static boolean isKIN(String input) {
      if (input == null) {
        return false;
      }
      return Pattern.matches("^\\d{9,10}$", input);
    }

    public static boolean isCVC(String input) {
      if (input == null) {
        return false;
      }
      return Pattern.matches("^\\d{3,4}$", input);
    }

    public static boolean isEmail(String input) {
      if (input == null) {
        return false;
      }
      // The input is upper-cased before matching, so the uppercase-only character classes also
      // accept lowercase addresses.
      return Pattern.matches("^[A-Z0-9._-]+@[A-Z0-9._-]+\\.\\w+$", input.toUpperCase());
    }

    public static boolean isPhone(String input) {
      return Validation.isPhone(input, true);
    }

    public static boolean isPhone(String input, boolean isBGN) {
      if (input == null) {
        return false;
      }

      // Whitespace is removed first, so "+359 88 123 4567" becomes "+359881234567": the prefix
      // +359, then 8 and 8, then seven digits, which is within the allowed five to eleven.
      input = Common.Formatting.removeSpaces(input);
      if (isBGN) {
        return Pattern.matches("^\\+?(?:359|0)8(?:7|8|9)\\d{5,11}$", input);
      } else {
        return Pattern.matches("^\\+?\\d{10,16}$", input);
      }
    }

    public static boolean isDifferent(String a, String b) {
      return !Validation.isSame(a, b);
    }

    /**
     * Null and blank strings are treated as equal, and other strings are compared after trimming,
     * so " a" equals "a " and null equals "  ".
     */
    public static boolean isSame(String a, String b) {
      if (a == null && b == null) {
        return true;
      }
      if (a == null) {
        return b.trim().isEmpty();
      }
      if (b == null) {
        return a.trim().isEmpty();
      }
      if (a.trim().contentEquals(b.trim()) == true) {
        return true;
      }
      return false;
    }

    public static boolean isValidAmount(int amount) {
      return amount >= Common.Amount.MIN_IN_CENTS && amount <= Common.Amount.MAX_IN_CENTS;
    }
  }

  public final static class Currency {
    private Currency() {
    }

    /**
     * Fixed rate of 1.95583 BGN per EUR, used by bgn2eur to divide cent amounts.
     */
    public static final float EUR2BGN_FIXING = 1.95583f;
    public static final String BGN = "BGN";
    public static final String EUR = "EUR";
    public static final String USD = "USD";
    public static final String GBP = "GBP";
    /**
     * Not final. Codes that are null or empty resolve to whatever value this holds at call time,
     * in _fixCurrCode and equals.
     */
    public static String DEFAULT = Currency.BGN;

    /**
     * @param bgn amount in BGN cents
     * @return amount in EUR cents
     */
    public static int bgn2eur(int bgn /*centi BGN*/) {
      if (bgn < 0) {
        // Negative amounts are rounded on their absolute value, so the result is symmetric. For
        // example, 100 gives 51 (from 51.13) and -100 gives -51.
        return -Math.round((-bgn / EUR2BGN_FIXING));
      }
      return Math.round((bgn / EUR2BGN_FIXING));
    }

    public static String toFormatEx(Context ctx, String cc, int cents) {
      cc = _fixCurrCode(cc);

      // BGN amounts are shown with their EUR equivalent in parentheses. For example, 100 cents
      // shows the formatted "1.00" in BGN followed by the formatted "0.51" in EUR.
      if (cc.equals(BGN)) {
        return String.format("%s (%s)",
            toFormat(ctx, BGN, Amount.toString(cents)),
            toFormat(ctx, EUR, Amount.toString(bgn2eur(cents)))
        );
      } else {
        return toFormat(ctx, cc, Amount.toString(cents));
      }
    }

    public static String toFormat(Context ctx, String cc, String formatted) {
      cc = _fixCurrCode(cc);
      Integer resource = null;

      switch (cc) {
        case EUR:
          resource = R.string.curr_eur_format;
          break;
        case BGN:
          resource = R.string.curr_bgn_format;
          break;
        case USD:
          resource = R.string.curr_usd_format;
          break;
        case GBP:
          resource = R.string.curr_gbp_format;
          break;
      }

      if (resource != null) {
        return ctx.getString(resource, formatted);
      } else {
        // Codes without a resource format fall back to the amount followed by the code, for
        // example "1.00 CHF".
        return String.format("%s %s", formatted, cc);
      }
    }

    public static String toString(Context ctx, String cc) {
      cc = _fixCurrCode(cc);
      Integer resource = null;

      // Only BGN has a localized label; every other code is returned upper-cased as is.
      switch (cc) {
        case BGN:
          resource = R.string.curr_bgn_label;
          break;
      }

      if (resource != null) {
        return ctx.getString(resource);
      } else {
        return cc;
      }
    }

    public static boolean equals(String a, String b) {
      if (a == null && b == null) {
        return true;
      }

      // Null stands for the default currency and comparison ignores case, so equals(null, "bgn")
      // is true while DEFAULT is BGN.
      a = a == null ? Currency.DEFAULT : a.toUpperCase();
      b = b == null ? Currency.DEFAULT : b.toUpperCase();

      return a.equals(b);
    }

    // <editor-fold defaultstate="collapsed" desc="Помощни">
    private static String _fixCurrCode(String code) {
      code = code == null || code.isEmpty() ? Currency.DEFAULT : code;
      return code.toUpperCase();
    }
    // </editor-fold>
  }

  public final static class Amount {
    private Amount() {
    }

    private final static char FORMAT_SEP_DEC = '.';
    private final static char FORMAT_SEP_CEN = '`';

    public final static int MIN_IN_CENTS = 1;
    public final static int MAX_IN_CENTS = 999999999;

    /**
     * MAX_IN_CENTS has 9 digits. That gives (9 - 2) / 3 + 1 = 3 separators (one decimal point and
     * two group marks), so MAX_LENGTH is 12, matching "9`999`999.99".
     */
    public final static int MAX_LENGTH_CENTS = Integer.toString(Amount.MAX_IN_CENTS).length();
    public final static int MAX_LENGTH_SEP = (MAX_LENGTH_CENTS - 2) / 3 + 1;
    public final static int MAX_LENGTH = MAX_LENGTH_CENTS + MAX_LENGTH_SEP;

    public static int toValue(String s) {
      if (s == null) {
        return 0;
      }

      // Every non-digit is dropped, so "12.34 лв" becomes 1234 cents. Input longer than 9 digits
      // keeps only its first 9 digits, which keeps parseInt within int range.
      s = s.replaceAll("\\D", "");
      if (s.isEmpty()) {
        s = "0";
      } else if (s.length() > Amount.MAX_LENGTH_CENTS) { // trim skip validation
        s = s.substring(0, Amount.MAX_LENGTH_CENTS);
      }

      return Integer.parseInt(s);
    }

    public static String toString(int a) {
      boolean neg = false;
      if (a < 0) {
        neg = true;
        a = -a;
      }

      String s = Integer.toString(a);
      int l = s.length();
      // Values are padded to at least three digits, so 5 becomes "005" and is later shown as
      // "0.05".
      if (l < 3) {
        for (int i = l; i < 3; ++i) {
          s = "0" + s;
        }
      }
      char[] chars = s.toCharArray();
      l = chars.length;
      // Output length is the digit count plus one decimal point plus one mark per further group of
      // three. For 123456, that is 6 + ((6 - 3) / 3 + 1) = 8 characters.
      int pos = l + (l > 2 ? ((l - 3) / 3 + 1) : 0);
      char[] dest = new char[pos];

      // fill from the end: two decimals, then groups of three
      int j = 0;
      boolean sepStep2 = false;
      // Digits are copied from the right. After two digits the decimal point is inserted, then a
      // backtick before every further group of three. For 123456, this gives "1`234.56".
      while (l > 0) {
        if (sepStep2 == false) {
          if (j >= 2) {
            sepStep2 = true;
            --pos;
            dest[pos] = FORMAT_SEP_DEC;
            j = 0;
          }
        } else {
          if (j >= 3) {
            --pos;
            dest[pos] = FORMAT_SEP_CEN;
            j = 0;
          }
        }
        ++j;
        --pos;
        --l;
        dest[pos] = chars[l];
      }

      s = new String(dest);
      return neg == true
          ? "-".concat(s)
          : s;
    }
  }

  // same of Time
  public final static class Date {

    private Date() {
    }

    // <editor-fold defaultstate="collapsed" desc="константи">
    public final static int UTIME_1MINUTE = 60;
    public final static int UTIME_1HOUR = 3600;
    public final static int UTIME_1DAY = UTIME_1HOUR * 24;

    /**
     * Matches an optional two-digit day followed by a dot, then a two-digit month, one separator
     * character and a four-digit year. An optional time follows, with hours, minutes and optional
     * seconds.
     */
    private final static Pattern PATTERN_COMMON = Pattern.compile("(?:(\\d{2})\\.)?(\\d{2})(?:/|.)(\\d{4})(?:\\s(\\d{2}):(\\d{2})(?::(\\d{2}))?)?");

    public final static byte FORMAT_UNKNOWN = -1;

    public final static byte FORMAT_DATE = 0;
    public final static byte FORMAT_TIME = 1;

    public final static byte FORMAT_EXPD = 2;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Генериране">
    public static long now() {
      return Date.utime(System.currentTimeMillis());
    }

    public static long nowDay() {
      // Gives local midnight of the current day as Unix seconds, using the default time zone.
      return Date.hour(Date.now(), 0, 0, 0);
    }

    public static long utime(long mills) {
      return (mills / 1000);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Функции">
    public static long offset(final long input, final int year, final int month, final int day) {
      return offset(input, year, month, day, 0, 0, 0);
    }

    public static long offset(final long input, final int year, final int month, final int day, final int hour, int minute, int second) {
      final Calendar util = Calendar.getInstance();
      util.setTimeInMillis(mills(input));

      // Fields are added from largest to smallest, and the order matters because Calendar clamps
      // the day of month. For example, 31 January plus one month and one day becomes the last day
      // of February, then 1 March.
      if (year != 0) {
        util.add(Calendar.YEAR, year);
      }

      if (month != 0) {
        util.add(Calendar.MONTH, month);
      }

      if (day != 0) {
        util.add(Calendar.DATE, day);
      }

      if (hour != 0) {
        util.add(Calendar.HOUR_OF_DAY, hour);
      }

      if (minute != 0) {
        util.add(Calendar.MINUTE, minute);
      }

      if (second != 0) {
        util.add(Calendar.SECOND, second);
      }

      util.add(Calendar.MILLISECOND, 0);

      return Date.utime(util.getTimeInMillis());
    }

    /**
     * Replaces the time of day in the default time zone, keeping the date, and zeroes the
     * milliseconds.
     */
    public static long hour(long input, int hour, int minute, int second) {
      final Calendar util = Calendar.getInstance();
      util.setTimeInMillis(mills(input));

      util.set(Calendar.HOUR_OF_DAY, hour);
      util.set(Calendar.MINUTE, minute);
      util.set(Calendar.SECOND, second);

      util.set(Calendar.MILLISECOND, 0);

      return Date.utime(util.getTimeInMillis());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Формати">
    public static String toString(long input, byte format) {
      final Calendar mCalendar = Calendar.getInstance();
      mCalendar.setTimeInMillis(mills(input));

      String result;
      switch (format) {
        case FORMAT_EXPD:
          result = String.format(
              Locale.getDefault(),
              "%02d/%04d",
              mCalendar.get(Calendar.MONTH) + 1,
              mCalendar.get(Calendar.YEAR)
          );
          break;
        case FORMAT_DATE:
          result = String.format(
              Locale.getDefault(),
              "%02d.%02d.%04d",
              mCalendar.get(Calendar.DATE),
              mCalendar.get(Calendar.MONTH) + 1,
              mCalendar.get(Calendar.YEAR)
          );
          break;
        // FORMAT_TIME and any unknown format byte both produce the full date and time.
        default:
          result = String.format(
              Locale.getDefault(),
              "%02d.%02d.%04d %02d:%02d:%02d",
              mCalendar.get(Calendar.DATE),
              mCalendar.get(Calendar.MONTH) + 1,
              mCalendar.get(Calendar.YEAR),
              mCalendar.get(Calendar.HOUR_OF_DAY),
              mCalendar.get(Calendar.MINUTE),
              mCalendar.get(Calendar.SECOND)
          );
      }

      return result;
    }

    public static long toValue(String value) {
      return toValue(value, FORMAT_UNKNOWN);
    }

    public static long toValue(String value, byte format) {
      if (value == null) {
        return 0;
      }

      final Matcher matcher = PATTERN_COMMON.matcher(value);
      if (matcher.matches() == false) {
        return 0;
      }

      String _day = matcher.group(1);
      String _month = matcher.group(2);
      String _year = matcher.group(3);

      String _hour = matcher.group(4);
      String _minute = matcher.group(5);
      String _second = matcher.group(6);

      long result = 0;

      switch (format) {
        // Missing parts default to day 1, month 1, year 0, and midnight, so "05/YYYY" becomes the
        // first day of that month.
        default:
          result = Date.toValue(_day == null ? 1 : Integer.parseInt(_day),
              _month == null ? 1 : Integer.parseInt(_month),
              _year == null ? 0 : Integer.parseInt(_year),
              _hour == null ? 0 : Integer.parseInt(_hour),
              _minute == null ? 0 : Integer.parseInt(_minute),
              _second == null ? 0 : Integer.parseInt(_second)
          );
          break;
        case FORMAT_EXPD:
          if (_month != null && _year != null) {
            Calendar mCalendar = Calendar.getInstance();

            int year = Integer.parseInt(_year);
            int month = Integer.parseInt(_month);
            // Calendar months are zero-based, so the parsed month number already points at the
            // following month; 12 wraps to January of the next year.
            if (month >= 12) {
              month = 0;
              ++year;
            }

            mCalendar.set(year, month, 1, 0, 0, 0);
            // Stepping back one second from the first of the following month gives the last second
            // of the expiry month. For example, month 5 gives 1 June 00:00:00, minus one second,
            // which is the end of May.
            mCalendar.add(Calendar.SECOND, -1); // set to 1S before

            result = Date.utime(mCalendar.getTimeInMillis());
          }
          break;
      }

      return result;
    }

    /**
     * The month is 1-based here and converted to Calendar's 0-based index. Milliseconds come from
     * the current time but are dropped by utime's division.
     */
    public static long toValue(final int day, final int month, final int year, final int hour, final int minute, final int seconds) {
      Calendar xCalendar = Calendar.getInstance();
      xCalendar.set(Calendar.DATE, day);
      xCalendar.set(Calendar.MONTH, month - 1);
      xCalendar.set(Calendar.YEAR, year);

      xCalendar.set(Calendar.HOUR_OF_DAY, hour);
      xCalendar.set(Calendar.MINUTE, minute);
      xCalendar.set(Calendar.SECOND, seconds);

      return Date.utime(xCalendar.getTimeInMillis());
    }

    /**
     * Reuses dest when given, which must hold at least six ints, or allocates one. It fills day,
     * 1-based month, year, hour, minute and second in the default time zone.
     */
    public static int[] toValues(long seconds, int[] dest) {
      Calendar xCalendar = Calendar.getInstance();
      xCalendar.setTimeInMillis(Date.mills(seconds));

      if (dest == null) {
        dest = new int[6];
      }

      dest[0] = xCalendar.get(Calendar.DAY_OF_MONTH);
      dest[1] = xCalendar.get(Calendar.MONTH) + 1;
      dest[2] = xCalendar.get(Calendar.YEAR);

      dest[3] = xCalendar.get(Calendar.HOUR_OF_DAY);
      dest[4] = xCalendar.get(Calendar.MINUTE);
      dest[5] = xCalendar.get(Calendar.SECOND);

      return dest;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Помощни">
    public static long mills(long value) {
      return value * 1000;
    }
    // </editor-fold>
  }

  public final static class Formatting {
    private Formatting() {
    }

// <editor-fold defaultstate="collapsed" desc="форматиране">
    public static String format10d(String input) {
      return formatSpaceN(input, 2);
    }

    public static String formatIban(String value) {
      value = formatSpaceN(value, 4);

      return value == null
          ? null
          : value.toUpperCase();
    }

    public static String formatSpaceN(String input, int substring) {
      if (input == null) {
        return null;
      }
      // Appends a space after every run of n word characters, then trims the trailing one. With n
      // = 4, "ABCDEFGHIJ" becomes "ABCD EFGH IJ". Existing spaces break the grouping, since \w
      // does not match them.
      return input.replaceAll("(\\w{" + substring + "})", "$1 ").trim();
    }

    @Deprecated
    public static String formatDpass(String input) {
      return input;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="интервали">
    public static String removeSpaces(String input) {
      if (input == null) {
        return null;
      }

      return input.replaceAll("\\s", "");
    }

    public static String mergeSpaces(String s) {
      if (s == null) {
        return null;
      }

      // Collapses each run of whitespace into one space but does not trim the ends.
      return s.replaceAll("\\s+", " ");
      // </editor-fold>
    }

    // <editor-fold defaultstate="collapsed" desc="проверки">
    public static String fixString(String s) {
      if (s == null) {
        return null;
      }

      s = s.trim();

      // Blank strings become null, so callers only need to check for null.
      return s.isEmpty()
          ? null
          : s;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="подрязвания">
    public static String clampString(final String input, int maxlen, final String suffix) {
      if (input == null) {
        return null;
      }

      final int q = (input).length();
      final int s = (suffix == null ? 0 : suffix.length());

      // When the suffix is longer than the input and the input exceeds maxlen, the suffix alone is
      // returned.
      if (s > 0 && s > q && q > maxlen) {
        return suffix;
      }

      String result = input;
      if (q > maxlen) {
        if (s > 0) {
          // The suffix counts toward maxlen. For example, "abcdefgh" with maxlen 5 and "..." keeps
          // 2 characters and gives "ab...". If no room is left for any characters, the suffix
          // alone is returned.
          maxlen = maxlen - s;
          if (maxlen > 0) {
            result = result.substring(0, maxlen) + suffix;
          } else {
            return suffix;
          }
        } else {
          result = result.substring(0, maxlen);
        }
      }

      return result;
    }

    public static String clampString(final String input, int maxlen) {
      return clampString(input, maxlen, null);
    }
    // </editor-fold>

  }
}
