/*
 * Stores a point in time as epoch milliseconds shifted by the default zone's standard offset
 * (tzOffset), converts it to and from Unix, Mac, Windows, EXIF, XML and remote values, and turns
 * it into text and back. A static combinedFormat shared by all instances holds the date layout in
 * bits 0-2, the 24-hour flag in bit 4 and an adjustment mode in bits 8-11, and each setter
 * rewrites only its own bits. The text methods recover the true instant through getDisplayDate and
 * read fields from one shared static Calendar, so each sets the calendar's time just before
 * reading it. toString and toShortString cache their text per instance and rebuild it whenever
 * combinedFormat differs from the snapshot kept in fmt. The per-instance GMT adjustment enters
 * comparisons and equality, both adjustments feed asGMT and asLocationTime, and neither changes
 * the displayed text.
 */
package telvabex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Utility class to format Timestamps into human-readable forms. Different by
 * timezone than java.util.Date.
 */
public class Timestamp implements XMLSerializable, Comparable
{

   /**
    * gmtAdjust and locAdjust are per-instance millisecond offsets set through setAdjustments;
    * gmtAdjust alone shifts comparisons, and their sum gives asLocationTime.
    */
   private long time, gmtAdjust, locAdjust; // epoch in milliseconds, shifted to local time
   /**
    * Snapshot of combinedFormat taken when the cached strings were built, compared on each call to
    * detect that they are stale.
    */
   private int fmt;

   /**
    * Cached results of format(LONG) and format(SHORT); null means not yet built or flushed.
    */
   private String asLongString, asShortString;

   /**
    * FMT_UNKNOWN, the initial value, sets date bits to 7 and the 24-hour bit, so by default format
    * prints month names with a 24-hour clock.
    */
   public static final int FMT_DMY = 0, FMT_MDY = 1, FMT_YMD = 2,
         FMT_MONTHDY = 3, FMT_Y_M_D = 4, FMT_DATEMASK = 7, FMT_24HOUR = 1 << 4,
         FMT_UNKNOWN = 255, FMT_MASK = 255;
   /**
    * ADJUST_HOME (3 << 8) equals ADJUST_GMT | ADJUST_SHOT.
    */
   public static final int ADJUST_NONE = 0, ADJUST_GMT = 1 << 8,
         ADJUST_SHOT = 1 << 9, ADJUST_HOME = 3 << 8, ADJUST_MASK = 15 << 8;
   /**
    * Lengths passed to format: TIME omits the date, SHORT omits the time, MEDIUM gives hours and
    * minutes, LONG adds seconds.
    */
   private static final short TIME = 0, SHORT = 1, MEDIUM = 2, LONG = 3;
   public static final long UNIX_MAC_OFFSET = 2082844800L; // difference in
                                                           // seconds from java
                                                           // epoch to mac epoch
   public static final long ONEDAY = 1000L * 60 * 60 * 24;

   public static final long UNIX_WINDOWS_OFFSET = 11644473600L; // difference
                                                                // in seconds
                                                                // from java
                                                                // epoch to
                                                                // windows epoch
   public static final long WINDOWS_TO_SECONDS = 10000000L;

   /**
    * Built through the int constructor, so its time is 0 and format returns the *** marker for it.
    */
   public static Timestamp VARIOUS = new Timestamp(0);

   // the hour and 24hour flags are concatenated together with the dateformat
   // flags
   private static int combinedFormat = FMT_UNKNOWN;
   /**
    * Indexed by month minus one; parse compares only the first three letters of a month, ignoring
    * case.
    */
   public static final String monthNames[] = new String[] { "Jan", "Feb",
         "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

   /**
    * One Calendar in the default zone shared by all instances; each method calls setTime right
    * before reading fields, since any other call may have moved it.
    */
   private static Calendar calendar = Calendar.getInstance();
   /**
    * Standard offset of the default zone, read once at class load and excluding daylight saving;
    * every conversion between stored time and a true instant adds or subtracts this same value.
    */
   private static long tzOffset = calendar.get(Calendar.ZONE_OFFSET);

   private static Class staticClass = null;

   /**
    * Builds a pattern in date-pattern letters for the current layout; the 24-hour flag picks
    * HH:mm:ss over h:mm:ss a.
    */
   public static String getFormatString()
   {
      String dateFmt;
      // FMT_Y_M_D and codes 5-7, including the initial FMT_UNKNOWN, share yyyy-MM-dd here,
      // although format prints month names for codes 5-7.
      switch (combinedFormat & FMT_DATEMASK)
      {
      case FMT_DMY:
         dateFmt = "d/M/yyyy";
         break;
      case FMT_MDY:
         dateFmt = "M/d/yyyy";
         break;
      case FMT_YMD:
         dateFmt = "yyyy/M/d";
         break;
      case FMT_MONTHDY:
         dateFmt = "MMM d, yyyy";
         break;
      default:
         dateFmt = "yyyy-MM-dd";
      }
      String timeFmt = (combinedFormat & FMT_24HOUR) != 0 ? " HH:mm:ss"
            : " h:mm:ss a";
      return dateFmt + timeFmt;
   }

   /**
    * Creates an instance on the first call only to obtain the class, then returns the cached
    * value.
    */
   public static Class getStaticClass()
   {
      if (staticClass == null)
         staticClass = new Timestamp().getClass();
      return staticClass;
   }

   public static int getFormat()
   {
      return combinedFormat & FMT_MASK;
   }

   public static void setFormat(int f)
   {
      // Codes 4-15 become 24-hour variants: 4 becomes 17 (MDY), 5 becomes 18 (YMD), 7 becomes 20
      // (FMT_Y_M_D); codes 0-3 give 12-hour, and codes with bit 4 already set pass unchanged.
      if (f > FMT_MONTHDY && f < FMT_24HOUR) // map values above FMT_MONTHDY onto the 24-hour flag
         f = f - FMT_MONTHDY + FMT_24HOUR;
      // & binds tighter than |, so the adjustment bits survive and the whole low byte, date and
      // 24-hour bits alike, is replaced.
      combinedFormat = combinedFormat & ADJUST_MASK | f & FMT_MASK;
   }

   public static int getDateFormat()
   {
      return combinedFormat & FMT_DATEMASK;
   }

   public static void setDateFormat(int d)
   {
      // d is masked, so 8 acts as FMT_DMY; the 24-hour flag and adjustment mode keep their values.
      combinedFormat = combinedFormat & ~FMT_DATEMASK | d & FMT_DATEMASK;
   }

   public static boolean is24Hour()
   {
      return (combinedFormat & FMT_24HOUR) != 0;
   }

   public static void set24Hour(boolean f)
   {
      combinedFormat = combinedFormat & ~FMT_24HOUR;
      if (f)
         combinedFormat |= FMT_24HOUR;
   }

   public static int getAdjustmentMode()
   {
      return combinedFormat & ADJUST_MASK;
   }

   public static void setAdjustmentMode(int mode)
   {
      // The low byte is kept; because toString compares the whole combinedFormat, a mode change
      // also drops the cached strings.
      combinedFormat = combinedFormat & FMT_MASK | mode & ADJUST_MASK;
   }

   // ------------------------------------------------------------------
   // constructors
   // ------------------------------------------------------------------

   public Timestamp()
   {
      // Shifts the current instant by tzOffset into the stored form.
      time = System.currentTimeMillis() + tzOffset;
   }

   /**
    * Creates Timestamp from UNIX date, in secs since 00:00 Jan 1, 1970 in
    * LOCAL TIME. UNIX dates are ALWAYS local time.
    */
   public Timestamp(int seconds)
   {
      // Multiplying by a long keeps seconds beyond about 24 days from overflowing int; the result
      // is stored unshifted as local time.
      this(seconds * 1000L, true);
   }

   public Timestamp(Date date)
   {
      // getDisplayDate subtracts tzOffset again, so the Date's instant comes back unchanged.
      time = date.getTime() + tzOffset;
   }

   public Timestamp(long millis)
   {
      // A long is taken as GMT milliseconds and shifted; new Timestamp(0) with an int literal
      // picks the seconds constructor instead.
      this(millis, false);
   }

   /**
    * Create from ms time since epoch, in local time (toRemote) or gmt (toUnix).
    */

   public Timestamp(long millis, boolean localTime)
   {
      // true stores millis as given, the form toRemote returns; false adds tzOffset, the inverse
      // of toUnix.
      time = localTime ? millis : millis + tzOffset;
   }

   public Timestamp(int y, int m, int d, int hr, int min, int sec)
   {
      time = getTime(y, m, d, hr, min, sec);
   }

   /**
    * GregorianCalendar reads the fields as local wall-clock time in the default zone with a
    * 0-based month, giving the true instant, to which tzOffset is added.
    */
   private static long getTime(int y, int m, int d, int hr, int min, int sec)
   {
      // Each field is checked alone: hour 24 and day 31 in any month pass, and the lenient
      // calendar rolls them forward, so 31 February becomes early March.
      if (y < 1970 || y > 2200)
         throw new RuntimeException("bad year " + d + "/" + m + "/" + y);
      if (m < 1 || m > 12)
         throw new RuntimeException("bad month " + d + "/" + m + "/" + y + " "
               + hr + ":" + min + ":" + sec);
      if (d < 1 || d > 31)
         throw new RuntimeException("bad day " + d + "/" + m + "/" + y);
      if (hr < 0 || hr > 24)
         throw new RuntimeException("bad hr " + hr);
      if (min < 0 || min > 59)
         throw new RuntimeException("bad min " + min);
      if (sec < 0 || sec > 59)
         throw new RuntimeException("bad sec " + sec);
      GregorianCalendar cal = new GregorianCalendar(y, m - 1, d, hr, min, sec);
      return cal.getTime().getTime() + tzOffset;
   }

   /**
    * Colon, space, T, minus and plus all separate tokens, so both 2011:04:14 07:14:18 and
    * 2011-04-14T07:14:18+10:00 read, with zone tokens after the seconds ignored.
    */
   public static Timestamp fromExifDate(String str)
   {
      // Other malformed input throws NumberFormatException, NoSuchElementException or getTime's
      // range error.
      if (str == null || str.startsWith(" "))
         return null;
      StringTokenizer st = new StringTokenizer(str, ": T-+");
      int yy = Integer.parseInt(st.nextToken());
      int mm = Integer.parseInt(st.nextToken());
      int dd = Integer.parseInt(st.nextToken());
      int h = 0, m = 0, s = 0;
      // A date alone gives midnight; once an hour is present, minutes and seconds must follow.
      if (st.hasMoreTokens())
      {
         h = Integer.parseInt(st.nextToken());
         m = Integer.parseInt(st.nextToken());
         s = Integer.parseInt(st.nextToken());
      }
      return new Timestamp(yy, mm, dd, h, m, s);
   }

   /**
    * Parse new timestamp from string. Fuctions as exact inverse of toString
    */
   public static Timestamp parse(String str)
   {
      // Every failure inside, including getTime's range checks, is printed and rethrown as a
      // RuntimeException with a fixed message.
      try
      {
         // ignores junk at end of string
         String s = str.trim();
         if (s.length() == 0)
            return null;
         // Without a time part the result is noon, which toShortOrLongString then prints as a date
         // only.
         int hrs = 12, min = 0, sec = 0;
         // The last space starts the time unless it follows a comma: in Jan 5, 2011 that space
         // precedes the year, so the whole text is a date.
         int p = s.lastIndexOf(' ');
         if (p > 0 && s.charAt(p - 1) != ',')
         {
            String time = s.substring(p + 1).toLowerCase();
            // trimmed, as a 12-hour time before 10 is padded with a second space
            s = s.substring(0, p).trim();
            boolean pm = time.endsWith("pm"), am = time.endsWith("am");
            // Cuts the time at its first character that is neither digit nor colon, so 3:04:05pm
            // becomes 3:04:05; the suffix is already recorded in pm and am.
            for (p = 0; p < time.length(); p++)
               if ((time.charAt(p) < '0' || time.charAt(p) > '9')
                     && time.charAt(p) != ':')
               {
                  time = time.substring(0, p);
                  break;
               }
            // Hours and minutes are required; a lone hour throws NoSuchElementException, which the
            // catch turns into the fixed RuntimeException.
            StringTokenizer st = new StringTokenizer(time, ":");
            hrs = Integer.parseInt(st.nextToken());
            min = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
               sec = Integer.parseInt(st.nextToken());
            // In 12-hour mode, or with "am" or "pm", 12am becomes 0, and 12pm becomes 0 and then 12
            // in the next step. "pm" adds 12 in 24-hour mode too.
            if (hrs == 12 && (am || pm || !is24Hour()))
               hrs = 0;
            // For 3:04pm hrs goes from 3 to 15; a pm hour above 12, such as 13:00pm, stays 13.
            if (pm && hrs <= 12)
               hrs += 12;
         }
         int m, d, y;
         // Fields are read in the order of the current global date format, whatever setDateFormat
         // last chose. Date bits above FMT_Y_M_D (FMT_UNKNOWN) print the month name, as format does.
         if (getDateFormat() == FMT_MONTHDY || getDateFormat() > FMT_Y_M_D)
         {
            // Splits on commas and spaces: January 5, 2011 gives January, 5 and 2011, and only Jan
            // is matched.
            StringTokenizer st = new StringTokenizer(s, ", ");
            String month = st.nextToken();
            if (month.length() > 3)
               month = month.substring(0, 3);
            m = 0;
            for (int i = 0; i < monthNames.length; i++)
               if (month.equalsIgnoreCase(monthNames[i]))
                  m = i + 1;
            // An unknown month leaves m at 0.
            if (m == 0)
               throw new IllegalArgumentException("Bad month: " + month);
            d = Integer.parseInt(st.nextToken());
            y = Integer.parseInt(st.nextToken());
         }
         else
         {
            // Slash or minus both split, so 2011-04-14 and 2011/4/14 read alike under FMT_Y_M_D or
            // FMT_YMD.
            StringTokenizer st = new StringTokenizer(s, "/-");
            int p1 = Integer.parseInt(st.nextToken());
            int p2 = Integer.parseInt(st.nextToken());
            int p3 = Integer.parseInt(st.nextToken());
            // The same 1/2/2011 reads as 1 February under FMT_DMY and 2 January under FMT_MDY.
            switch (getDateFormat())
            {
            case FMT_DMY:
               d = p1;
               m = p2;
               y = p3;
               break;
            case FMT_MDY:
               m = p1;
               d = p2;
               y = p3;
               break;
            case FMT_Y_M_D:
            case FMT_YMD:
               y = p1;
               m = p2;
               d = p3;
               break;
            default:
               throw new Error("bad date format " + combinedFormat);
            }

         }
         Timestamp result = new Timestamp(y, m, d, hrs, min, sec);
         // Each successful parse is echoed to standard output.
         System.out.println("parse " + str + " -> " + result);
         return result;
      }
      catch (Exception e)
      {
         System.out.println("parse " + str + " -> " + e);
         throw new RuntimeException("Error parsing date");
      }
   }

   /**
    * Counts days from local midnight on 22 July 1998 (Calendar month 6); adding calendar days
    * keeps midnight across daylight-saving changes, and negative values count backward.
    */
   public Timestamp(short matthewDays)
   {
      GregorianCalendar cal = new GregorianCalendar(1998, 6, 22, 0, 0, 0);
      cal.add(Calendar.DAY_OF_MONTH, matthewDays);
      time = cal.getTime().getTime() + tzOffset;
   }

   public short getDays()
   {
      GregorianCalendar cal = new GregorianCalendar(1998, 6, 22, 0, 0, 0);
      long start = cal.getTime().getTime();
      // Whole days between that 1998 local midnight and the stored time, truncated toward zero and
      // narrowed to short.
      return (short) ((time - start) / ONEDAY);
   }

   public Timestamp addDays(short days)
   {
      // Removing tzOffset gives the calendar a true instant; adding days keeps the local time of
      // day, and the Date constructor shifts back. Adjustments are not carried over.
      calendar.setTime(new Date(time - tzOffset));
      calendar.add(Calendar.DAY_OF_MONTH, days);
      return new Timestamp(calendar.getTime());
   }

   public Timestamp addSeconds(double seconds)
   {
      Timestamp result = new Timestamp();
      // The clock read by the constructor is overwritten; the cast truncates toward zero, so 1.5
      // seconds adds 1500 ms and 0.0004 adds none. Adjustments are not copied.
      result.time = time + (long) (seconds * 1000);
      return result;
   }

   /**
    * Converts a MacOS type UNSIGNED date, in seconds since 00:00 Jan 1, 1904,
    * to a Java date.
    */
   public static Timestamp fromMac(long macDate)
   {
      // A signed 32-bit Mac value arrives sign-extended: 3,376,000,000 appears as -918,967,296;
      // subtracting 2,082,844,800 and adding 2^32 gives 1,293,155,200, the same as 3,376,000,000
      // minus the offset.
      macDate -= UNIX_MAC_OFFSET;
      macDate += 1L << 32; // convert from signed to unsigned
      // Results at or before the Java epoch give null; the rest are stored as local time without a
      // tzOffset shift.
      if (macDate <= 0)
         return null; // ignore 1904
      return new Timestamp(macDate * 1000, true);
   }

   public static Timestamp fromWindows(long filedate)
   {
      // Divides by 10000 to reach milliseconds, then subtracts UNIX_WINDOWS_OFFSET in
      // milliseconds; positive results are shifted as GMT.
      long ms = (filedate / 10000L - 11644473600000L);
      if (ms <= 0)
         return null;
      return new Timestamp(ms, false);
   }

   public static Timestamp now()
   {
      return new Timestamp();
   }

   // ------------------------------------------------------------------
   // XMLSerializable methods
   // ------------------------------------------------------------------

   public void setAdjustment(ClockAdjustment adjust)
   {
      // A null adjustment clears both offsets.
      if (adjust == null)
         setAdjustments(0, 0);
      else
         setAdjustments(adjust.getGMTAdjust(), adjust.getLocalAdjust());
   }

   public void setAdjustments(long gmtAdjust, long locAdjust)
   {

      if (gmtAdjust != this.gmtAdjust || locAdjust != this.locAdjust)
      {
         this.gmtAdjust = gmtAdjust;
         this.locAdjust = locAdjust;
         // Cached strings are flushed only when a value actually changes.
         asShortString = asLongString = null; // flush
      }
   }

   public long[] getAdjustments()
   {
      // A fresh array each call, so callers can change it without touching this instance.
      return new long[] { gmtAdjust, locAdjust };
   }

   public String toXMLValue()
   {
      // Writes the stored shifted milliseconds; fromString reads them back unshifted, so the pair
      // round-trips the time but not the adjustments.
      return "" + time;
   }

   public static Timestamp fromString(String val)
   {
      if (val == null)
         return null;
      // Non-numeric text throws NumberFormatException.
      return new Timestamp(new Long(val).longValue(), true);
   }

   public static Timestamp fromRemote(long t)
   {
      // The stored value passes unshifted both ways; -1, which toRemote gives for null, returns as
      // null because values at or below zero are rejected.
      if (t <= 0)
         return null;
      return new Timestamp(t, true);
   }

   public static long toRemote(Timestamp ts)
   {
      return ts == null ? -1 : ts.time;
   }

   public static Timestamp fromUnix(long t)
   {
      // fromUnix and toUnix work in true GMT milliseconds, adding and removing tzOffset;
      // toUnix(null) gives -1, which fromUnix maps back to null.
      if (t <= 0)
         return null;
      return new Timestamp(t, false);
   }

   public static long toUnix(Timestamp ts)
   {
      return ts == null ? -1 : ts.time - tzOffset;
   }

   // ------------------------------------------------------------------
   // Object Methods
   // ------------------------------------------------------------------

   public String toString()
   {
      // Both caches depend on the format, so any change to combinedFormat drops both before
      // rebuilding.
      if (combinedFormat != fmt)
      {
         fmt = combinedFormat;
         asLongString = null;
         asShortString = null;
      }
      if (asLongString == null)
         asLongString = format(LONG);
      return asLongString;
   }

   public String toShortString()
   {
      if (combinedFormat != fmt)
      {
         fmt = combinedFormat;
         asLongString = null;
         asShortString = null;
      }
      if (asShortString == null)
         asShortString = format(SHORT);
      return asShortString;
   }

   public String toShortOrLongString()
   {
      int[] components = getComponents();
      // A displayed time of exactly 12:00:00, which parse gives a date-only string, prints as the
      // short date; any other time prints in full.
      if (components[3] == 12 && components[4] == 0 && components[5] == 0)
         return toShortString();
      else
         return toString();
   }

   public OrderedString toShortOrderedString()
   {
      // Pairs the short text with the stored time value.
      return new OrderedString(toShortString(), time);
   }

   public String toFormattedYMString()
   {
      calendar.setTime(getDisplayDate());
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);
      StringBuffer buff = new StringBuffer();
      // For April 2011: FMT_DMY and FMT_MDY give 04 2011, FMT_MONTHDY gives Apr 2011, FMT_Y_M_D
      // gives 2011-04, and FMT_YMD and codes 5-7 give 2011 04.
      switch (getDateFormat())
      {
      case FMT_DMY:
      case FMT_MDY:
         if (m < 10)
            buff.append('0');
         buff.append(m).append(' ').append(y);
         break;
      case FMT_MONTHDY:
         buff.append(monthNames[m - 1]).append(' ').append(y);
         break;
      case FMT_Y_M_D:
         buff.append(y).append('-');
         if (m < 10)
            buff.append('0');
         buff.append(m);
         break;
      default:
         buff.append(y).append(' ');
         if (m < 10)
            buff.append('0');
         buff.append(m);
      }

      return buff.toString();
   }

   public String toReallyShortString()
   {
      // Only FMT_MONTHDY has its own form, day before month such as 14 Apr; all other codes use
      // toShortString.
      switch (getDateFormat())
      {
      case FMT_MONTHDY:
         calendar.setTime(getDisplayDate());
         int m = calendar.get(Calendar.MONTH) + 1;
         int d = calendar.get(Calendar.DAY_OF_MONTH);
         return d + " " + monthNames[m - 1];
      default:
         return toShortString();
      }
   }

   public String toDateAndHours()
   {
      String s = toShortString();
      calendar.setTime(getDisplayDate());
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      // Always 12-hour whatever is24Hour says: hour 0 gives 12am, 12 gives 12pm, 13 gives 1pm;
      // minutes are dropped.
      String h = hour == 0 || hour == 12 ? "12" : "" + (hour % 12);
      h += hour < 12 ? "am" : "pm";
      return s + " " + h;
   }

   public String toMediumString()
   {
      return format(MEDIUM);
   }

   public String toTimeString()
   {
      return format(TIME);
   }

   private Date getDisplayDate()
   {
      // Stored time minus tzOffset is the true instant, which the default-zone calendar turns back
      // into local fields; getCurrentAdjustment adds zero.
      long adjustedTime = time + getCurrentAdjustment();
      return new Date(adjustedTime - tzOffset);
   }

   // no display adjustment is applied yet
   private long getCurrentAdjustment()
   {
      return 0;
   }

   /**
    * Applies the GMT adjustment only
    */
   public Timestamp asGMT()
   {
      // The new instance has zero adjustments; with no GMT adjustment this same instance is
      // returned.
      return gmtAdjust == 0 ? this : new Timestamp(time + gmtAdjust, true);
   }

   /**
    * GMT + LocAdjust
    */
   public Timestamp asLocationTime()
   {
      // A zero sum returns this instance even when the two adjustments cancel out.
      return gmtAdjust + locAdjust == 0 ? this : new Timestamp(time + gmtAdjust
            + locAdjust, true);
   }

   /**
    * Return date in format yyyy mm dd
    */
   public String toYMDString()
   {
      // For 14 April 2011 gives 2011 04 14.
      calendar.setTime(getDisplayDate());
      int d = calendar.get(Calendar.DAY_OF_MONTH);
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);

      StringBuffer buff = new StringBuffer();
      buff.append(y);
      buff.append(' ');
      if (m < 10)
         buff.append('0');
      buff.append(m);
      buff.append(' ');
      if (d < 10)
         buff.append('0');
      buff.append(d);

      return buff.toString();
   }

   /**
    * Return date in format yyyy.mm.dd hh:mm
    */
   public String toYMDHMString()
   {
      // 24-hour clock, for example 2011.04.14 07:14.
      calendar.setTime(getDisplayDate());
      int d = calendar.get(Calendar.DAY_OF_MONTH);
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);

      StringBuffer buff = new StringBuffer();
      buff.append(y);
      buff.append('.');
      if (m < 10)
         buff.append('0');
      buff.append(m);
      buff.append('.');
      if (d < 10)
         buff.append('0');
      buff.append(d);
      buff.append(' ');
      if (hour < 10)
         buff.append('0');
      buff.append(hour);
      buff.append(':');
      if (min < 10)
         buff.append('0');
      buff.append(min);

      return buff.toString();
   }

   /**
    * Return date in format yyyymmdd-hhmmss
    */
   public String toYMDHMSString()
   {
      // For example 20110414-071418, in 24-hour form.
      calendar.setTime(getDisplayDate());
      int d = calendar.get(Calendar.DAY_OF_MONTH);
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);
      int sec = calendar.get(Calendar.SECOND);

      StringBuffer buff = new StringBuffer();
      buff.append(y);
      if (m < 10)
         buff.append('0');
      buff.append(m);
      if (d < 10)
         buff.append('0');
      buff.append(d);
      buff.append('-');
      if (hour < 10)
         buff.append('0');
      buff.append(hour);
      if (min < 10)
         buff.append('0');
      buff.append(min);
      if (sec < 10)
         buff.append('0');
      buff.append(sec);

      return buff.toString();
   }

   public String toSimpleString()
   {
      // Gives 2011-04-14 07:14:18 whatever the global format settings are.
      calendar.setTime(getDisplayDate());
      int d = calendar.get(Calendar.DAY_OF_MONTH);
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);
      int sec = calendar.get(Calendar.SECOND);

      StringBuffer buff = new StringBuffer();
      buff.append(y);
      buff.append("-");
      if (m < 10)
         buff.append('0');
      buff.append(m);
      buff.append("-");
      if (d < 10)
         buff.append('0');
      buff.append(d);
      buff.append(' ');
      if (hour < 10)
         buff.append('0');
      buff.append(hour);
      buff.append(":");
      if (min < 10)
         buff.append('0');
      buff.append(min);
      buff.append(":");
      if (sec < 10)
         buff.append('0');
      buff.append(sec);

      return buff.toString();
   }

   public String toHMSString()
   {
      calendar.setTime(getDisplayDate());
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);
      int sec = calendar.get(Calendar.SECOND);

      StringBuffer buff = new StringBuffer();
      if (hour < 10)
         buff.append('0');
      buff.append(hour);
      buff.append(':');
      if (min < 10)
         buff.append('0');
      buff.append(min);
      buff.append(':');
      if (sec < 10)
         buff.append('0');
      buff.append(sec);

      return buff.toString();
   }

   /**
    * Return date in format yyyy mm
    */
   public String toYMString()
   {
      calendar.setTime(getDisplayDate());
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);

      StringBuffer buff = new StringBuffer();
      buff.append(y);
      buff.append(' ');
      if (m < 10)
         buff.append('0');
      buff.append(m);

      return buff.toString();
   }

   /**
    * ISO local date time, eg 2011-04-14T07:14:18+10:00
    */
   public String toISOString()
   {
      calendar.setTime(getDisplayDate());
      int d = calendar.get(Calendar.DAY_OF_MONTH);
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);
      int sec = calendar.get(Calendar.SECOND);

      StringBuffer buff = new StringBuffer();
      buff.append(y);
      buff.append('-');
      if (m < 10)
         buff.append('0');
      buff.append(m);
      buff.append('-');
      if (d < 10)
         buff.append('0');
      buff.append(d);
      buff.append('T');
      if (hour < 10)
         buff.append('0');
      buff.append(hour);
      buff.append(':');
      if (min < 10)
         buff.append('0');
      buff.append(min);
      buff.append(':');
      if (sec < 10)
         buff.append('0');
      buff.append(sec);
      // Only whole hours of tzOffset are written, with minutes always 00: +10 hours gives +10:00,
      // -5 gives -05:00, and a +5:30 zone gives +05:00; daylight saving is not included.
      int tzh = (int) (tzOffset / 1000 / 3600);
      buff.append(tzh < 0 ? '-' : '+');
      if (tzh < 0)
         tzh = -tzh;
      if (tzh < 10)
         buff.append('0');
      buff.append(tzh);
      buff.append(":00");

      return buff.toString();
   }

   /**
    * Return full set of date/time groups to render into formatted output
    */
   public int[] getComponents()
   {
      calendar.setTime(getDisplayDate());
      // Order is year, month 1-12, day, hour 0-23, minute, second; toShortOrLongString and
      // fmtDateRange index into it.
      return new int[] { calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND) };
   }

   private String format(short length)
   {
      // 0, as in VARIOUS, and -1, toRemote's value for null, both print as ***.
      if (time == 0L || time == -1L)
         return "***"; // null marker

      calendar.setTime(getDisplayDate());

      int d = calendar.get(Calendar.DAY_OF_MONTH);
      int m = calendar.get(Calendar.MONTH) + 1;
      int y = calendar.get(Calendar.YEAR);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);
      int s = calendar.get(Calendar.SECOND);

      StringBuffer buff = new StringBuffer();
      if (length != TIME)
      {
         // append date formatted according to user preferences
         switch (getDateFormat())
         {
         case FMT_DMY:
            buff.append(d).append('/').append(m).append('/').append(y);
            break;
         case FMT_MDY:
            buff.append(m).append('/').append(d).append('/').append(y);
            break;
         case FMT_YMD:
            buff.append(y).append('/').append(m).append('/').append(d);
            break;
         case FMT_Y_M_D:
            buff.append(y).append('-');
            if (m < 10)
               buff.append('0');
            buff.append(m).append('-');
            if (d < 10)
               buff.append('0');
            buff.append(d);
            break;
         // The month-name layout also serves codes 5-7, including the default FMT_UNKNOWN, as in
         // Apr 14, 2011.
         case FMT_MONTHDY:
         default:
            buff.append(monthNames[m - 1]).append(" ").append(d).append(", ")
                  .append(y);
            break;
         }

      } // end of if TIME
      if (length != SHORT)
      {
         boolean time24hr = is24Hour();
         // 12-hour mode maps 0 to 12 and 13-23 to 1-11; a one-digit hour gets a leading 0 in
         // 24-hour mode but a space in 12-hour mode, as in 14/4/2011  3:04:05pm, whose double
         // space parse trims.
         int h = time24hr ? hour : hour == 0 ? 12 : hour > 12 ? hour - 12
               : hour;
         buff.append(' ');
         if (h < 10)
            buff.append(time24hr ? '0' : ' ');
         buff.append(h);
         buff.append(':');
         if (min < 10)
            buff.append('0');
         buff.append(min);
         // Seconds appear only for LONG; output for TIME begins with the space before the hour.
         if (length == LONG)
         {
            buff.append(':');
            if (s < 10)
               buff.append('0');
            buff.append(s);
         }
         if (!time24hr)
         {
            buff.append(hour < 12 ? "am" : "pm");
         }
         if (getCurrentAdjustment() != 0)
            buff.append(" *");
      }
      // intern returns the pooled copy, so equal texts share one String instance.
      return buff.toString().intern();
   }

   /**
    * -1 if this date is earlier
    */
   public int compareTo(Timestamp other)
   {
      // null sorts before any timestamp.
      if (other == null)
         return 1;
      // Compares time plus gmtAdjust; locAdjust plays no part.
      long diff = diffInMillis(other);
      if (diff < 0)
         return -1;
      if (diff > 0)
         return 1;
      return 0;
   }

   public int compareTo(Object other)
   {
      // Serves the raw Comparable; a non-Timestamp argument fails the cast with
      // ClassCastException.
      return compareTo((Timestamp) other);
   }

   public int diffInSeconds(Timestamp other)
   {
      // A null other yields getSeconds, without gmtAdjust; otherwise the difference is truncated
      // toward zero, so 1999 ms gives 1.
      if (other == null)
         return getSeconds();
      return (int) (diffInMillis(other) / 1000);
   }

   public short diffInDays(Timestamp other)
   {
      // Truncates toward zero before narrowing to short: 36 hours gives 1, -36 hours gives -1.
      return (short) (diffInMillis(other) / ONEDAY);
   }

   public long diffInMillis(Timestamp other)
   {
      // Positive when this is later; each side adds its own gmtAdjust, so timestamps whose shifts
      // cancel count as equal.
      return time + gmtAdjust - (other.time + other.gmtAdjust);
   }

   public boolean equals(Object other)
   {
      if (other == null || !(other instanceof Timestamp))
         return false;
      // Uses the same difference as compareTo, so the two agree on equality.
      return diffInMillis((Timestamp) other) == 0;
   }

   public boolean withinOneDay(Timestamp other)
   {
      long diff = diffInMillis(other);
      if (diff < 0)
         diff = -diff;
      // Strictly under 24 hours either way; a gap of exactly ONEDAY returns false.
      return diff < ONEDAY;
   }

   public int getSeconds()
   {
      // Seconds of the shifted stored value, truncated toward zero.
      return (int) (time / 1000);
   }

   public long getTime()
   {
      return time;
   }

   /**
    * Seconds since this timestamp, with fractional part
    */
   public double toNow()
   {
      // Current time in the same shifted form minus the stored value, so past timestamps give
      // positive seconds; gmtAdjust is ignored.
      return (System.currentTimeMillis() + tzOffset - time) / 1000.0;
   }

   public static String fmtDateRange(Timestamp firstDate,
         Timestamp secondDate)
   {

      // Both null gives null; a single non-null date prints alone.
      if (firstDate == null && secondDate == null)
         return null;
      if (firstDate == null)
         return secondDate.toShortString();
      if (secondDate == null)
         return firstDate.toShortString();

      int[] first = firstDate.getComponents();
      int[] second = secondDate.getComponents();

      // Each match builds on the one before, so dates are compared by displayed year, month and
      // day only.
      boolean sameYear = first[0] == second[0];
      boolean sameMonth = sameYear && first[1] == second[1];
      boolean sameDay = sameMonth && first[2] == second[2];

      // Two times on one displayed day collapse to a single short date.
      if (sameDay)
         return firstDate.toShortString();

      // Date bits above FMT_Y_M_D (FMT_UNKNOWN) print the month name, as format does.
      if (getDateFormat() == FMT_MONTHDY || getDateFormat() > FMT_Y_M_D)
      {
         // Apr 14 - 20, 2011 within a month, Apr 14 - May 2, 2011 within a year, and Apr 2011 -
         // May 2012 across years, where days are dropped.
         if (sameMonth)
            return monthNames[first[1] - 1] + " " + first[2] + " - " + second[2]
                  + ", " + first[0];
         else if (sameYear)
            return monthNames[first[1] - 1] + " " + first[2] + " - "
                  + monthNames[second[1] - 1] + " " + second[2] + ", " + first[0];
         else
            return monthNames[first[1] - 1] + " " + first[0] + " - "
                  + monthNames[second[1] - 1] + " " + second[0];
      }

      String firstStr = firstDate.toShortString();
      String secondStr = secondDate.toShortString();

      // Within one year FMT_YMD drops the second date's year (2011/4/14 - 5/2), FMT_DMY and
      // FMT_MDY drop the first's (14/4 - 2/5/2011), and FMT_Y_M_D keeps both whole.
      if (sameYear)
      {
         if (getDateFormat() == FMT_YMD)
         {
            int p = secondStr.indexOf('/');
            secondStr = secondStr.substring(p + 1);
         }
         else if (getDateFormat() != FMT_Y_M_D)
         {
            int p = firstStr.lastIndexOf('/');
            firstStr = firstStr.substring(0, p);
         }

      }
      // Across years neither date is trimmed.
      return firstStr + " - " + secondStr;

   }

}
