/*
 * Static helpers that turn dates into text and back, and do calendar arithmetic on date strings in
 * a few fixed patterns, chiefly yyyy-MM-dd and yyyy-MM-dd HH:mm:ss. Text is parsed with
 * SimpleDateFormat into Date or Timestamp values, shifted or compared through Calendar, and
 * formatted back into the same pattern. No formatter is shared between calls, because each one is
 * created inside the method that uses it. Many methods catch parse failures and return "", null,
 * false or 0 instead of throwing, so callers must check for those values.
 */
package com.ls2021.androidqushuiyin.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeUtils {


    /**
     * 支持时间戳转多种时间格式
     * 参数 时间戳 日期的格式化形式
     * @return
     */
    public static String timeStamp2Date2(String seconds, String format) {
        // The literal text "null" counts as missing, like null or empty, so a value that was
        // stringified from null prints as "".
        if (seconds == null || seconds.isEmpty() || seconds.equals("null")) {
            return "";
        }
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd";
        }
        // The number is passed to Date(long), so it is read as milliseconds since the epoch, in
        // the default time zone. A non-numeric string makes Long.valueOf throw
        // NumberFormatException to the caller.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(Long.valueOf(seconds)));
    }


    /***返回当前日期 格式 yyyy-MM-dd
     */
    public static String getCurrDate() {
        // A new formatter is built on every call because SimpleDateFormat holds mutable state and
        // is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String curDate = "";
        try {
            curDate = formatter.format(new Date());
        } catch (Exception ee) {
        }
        return curDate;
    }

    /**返回当前时间 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String curTime = "";
        try {
            curTime = formatter.format(new Date());
        } catch (Exception ee) {
        }
        return curTime;
    }

    public static String formatDateTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateTime = "";
        try {
            // A null date makes format throw, and the catch turns that into "". dateToTimestamp
            // depends on this to reach its null result.
            dateTime = formatter.format(date);
        } catch (Exception e) {
        }
        return dateTime;
    }

    /**返回当前时间 格式 yyyy-MM-dd HH:mm:ss,SSS
     */
    public static String getCurrTime_sss() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss,SSS");
        String curTime = "";
        try {
            curTime = formatter.format(new Date());
        } catch (Exception ee) {
        }
        return curTime;
    }

    /**按照参数format的格式，日期转字符串
     * @param date
     * @param format
     * @return
     */
    public static String formatDateTime(Date date, String format) {
        // Unlike the one-argument overload, nothing is caught here, so a bad pattern or a null
        // date throws to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public static String getTimestampString(Timestamp ts) {
        // A null timestamp returns "" without building a formatter.
        if (ts != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String tsStr = "";
            try {
                tsStr = formatter.format(ts);
            } catch (Exception e) {
            }
            return tsStr;
        }

        return "";
    }

    /** 字符串转时间戳
     * @param dateTime
     * @return timestamp
     */
    public static Timestamp strToTimestamp(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            // Parsing gives only whole-second precision. An unparsable or null input reaches the
            // catch and returns null.
            d = format.parse(dateTime);
            Timestamp sqlDate = new Timestamp(d.getTime());
            return sqlDate;
        } catch (Exception e) {
        }
        return null;
    }

    public static Timestamp dateToTimestamp(Date date) {
        // The date goes through a yyyy-MM-dd HH:mm:ss string and back, so milliseconds are
        // dropped: 12:00:00.750 becomes 12:00:00.000. A null date gives "", which fails to parse,
        // so the result is null.
        Timestamp sqlDate = strToTimestamp(formatDateTime(date));
        return sqlDate;
    }

    public static boolean isDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd",
                Locale.US);
        try {
            // Success only means parse accepted the text. The default lenient parser rolls
            // out-of-range fields over and need not read the whole string, so this is looser than
            // isLegalDate.
            formatter.parse(strDate);
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    /** 获取时间差 单位 秒*/
    public static int difference(String dateStart,String dateEnd) {
        int datetime=0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = format.parse(dateStart);
            Date d2 = format.parse(dateEnd);
            long millis = d2.getTime()-d1.getTime();
            // The sign is dropped, so argument order does not matter. For "2020-07-24 12:15:00"
            // and "2020-07-24 12:16:30" the result is 90.
            if (millis <= 0) millis = 0 - millis;
            // Integer division drops partial seconds. The long is then narrowed to int.
            datetime=(int)(millis/1000);

        } catch (ParseException e) {
            // A parse failure is printed and the method returns 0, the same as two equal times.
            e.printStackTrace();
        }
        return datetime;
    }

    public static final void main(String[] args) {
        System.out.println("getNowTime()====>"+TimeUtils.getCurrTime());

        // Seconds between a fixed moment and the current time, computed through difference.
        int  min = TimeUtils.difference("2020-07-24 12:15:00",getCurrTime());
        System.out.println("min====>"+min);

    }



    //获取当前时间  格式可调整
    public static String formatDateTimes(String format) {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }



    /** 返回当前时间  yyyyMMddHHmmss*/
    public static String getNowTime(){
        String curTime = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        curTime = formatter.format(new Date());
        return curTime;
    }



    /**
     * Returns true only when DATE1 is strictly later than DATE2. Both are parsed with the caller's
     * pattern, and a parse failure also returns false after printing the trace.
     */
    public static Boolean compare_date(String DATE1, String DATE2,String format) {
        Boolean  flag = false;
        DateFormat df = new SimpleDateFormat(format);
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                flag = true;
            } else if (dt1.getTime() < dt2.getTime()) {
                flag = false;
            } else {
                flag = false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return flag;
    }

    /**
     * 获取指定日期之前day天的日期值，格式yyyy-MM-dd，距离day天小于0则往前推
     * @param sourcedate 指定日期，格式yyyy-MM-dd
     * @param day
     * 距离day天小于0则往前推
     * @return
     */
    public static String getBeforeDay(String sourcedate, int day) {
        String tardate = "";
        // 1,往前推，day小于0,往后推，day大于0

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date sdt = null;
        try {
            // Adding a negative day moves backwards across month and year borders: "2020-03-01"
            // with -1 gives "2020-02-29". An unparsable date returns "".
            sdt = df.parse(sourcedate);
            Calendar now = Calendar.getInstance();
            now.setTime(sdt);
            now.add(Calendar.DATE, day);
            Date dt = now.getTime();
            tardate = df.format(dt);
        } catch (Exception exception) {
        }
        return tardate;
    }

    public static String getAfterDay(String fromtime, int day) {
        String tartime = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // Works like getBeforeDay but keeps the time of day: "2020-01-31 08:00:00" with 1
            // gives "2020-02-01 08:00:00".
            date = df.parse(fromtime);
            Calendar now = Calendar.getInstance();
            now.setTime(date);
            now.add(Calendar.DATE, day);
            Date dt = now.getTime();
            tartime = df.format(dt);
        } catch (Exception exception) {
        }
        return tartime;
    }


    /**
     * 获取指定日期之前day天的日期值，格式<formatsrc>，距离day天小于0则往前推
     * @param format  格式yyyyMMdd
     * @param sourcedate 指定日期，格式<formatsrc>
     * @param day 距离day天小于0则往前推
     * @return
     */
    public static String getBeforeDay(String format,String sourcedate, int day) {
        String tardate = "";
        // 1,往前推，day小于0,往后推，day大于0
        DateFormat df = new SimpleDateFormat(format);
        Date sdt = null;
        try {
            sdt = df.parse(sourcedate);
            Calendar now = Calendar.getInstance();
            now.setTime(sdt);
            now.add(Calendar.DATE, day);
            Date dt = now.getTime();
            tardate = df.format(dt);
        } catch (Exception exception) {
        }
        return tardate;
    }

    /**
     *
     * @param date   yyyyMM指定月份
     * @param n   n个月
     * @return yyyyMM距离n个月的月份
     */
    public static String AddMonth(String date,int n)
    {
        // Only the first six characters are read, as yyyyMM, and day 01 is fixed so the month
        // shift never hits a short month. This runs outside the try, so input shorter than six
        // characters throws. For example, "202012" with 1 gives "202101".
        String date1=date.substring(0,4)+"-"+date.substring(4,6)+"-"+"01";
        // 1,往前推，day小于0,往后推，day大于0

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMM", Locale.US);
        Date sdt = null;
        String tardate = "";
        try {
            sdt = sdf.parse(date1);
            Calendar now = Calendar.getInstance();
            now.setTime(sdt);
            now.add(Calendar.MONTH, n);
            Date dt = now.getTime();
            tardate = sdf1.format(dt);
        } catch (Exception exception) {
            // Any parse failure gives "" instead of a partial result.
            return "";
        }

        return tardate;
    }

    /**
     *
     * @param d1  2020-01    yyyy-MM
     * @param d2   2020-02     yyyy-MM
     * @return    d1和d2之间的月份   01,02
     */
    public static List getSpanDateMonth(String d1,String d2){
        List monthlist  = new ArrayList();
        // Dashes are removed and the first six digits kept, so both "2020-01" and "2020-01-15"
        // reduce to 202001, which is then compared as an integer.
        String d2new = d2.replaceAll("-","").substring(0,6);
        String d1new = d1.replaceAll("-","").substring(0,6);
        String nextmonth = d1new;
        while(Integer.valueOf(nextmonth).intValue()<=Integer.valueOf(d2new).intValue()){
            // Only the two-digit month is stored and repeats are skipped. "2020-11" to "2021-02"
            // gives 11, 12, 01, 02, and a span longer than twelve months still lists each month
            // once.
            if(monthlist.indexOf(nextmonth.substring(4,6))==-1){
                monthlist.add(nextmonth.subSequence(4,6));
            }
            // AddMonth rolls 12 to 01 of the next year, so the yyyyMM integer keeps rising until
            // it passes the end month.
            nextmonth = TimeUtils.AddMonth(nextmonth, 1);
        }
        return  monthlist;
    }


    /**
     * 获取后一天 格式化：yyyy-MM-dd
     *
     * @return
     */
    public static String nextDay(String date) {
        String nextdate = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date sdt = null;
        try {
            sdt = df.parse(date);
            Calendar now = Calendar.getInstance();
            now.setTime(sdt);
            // The Calendar carries over month and year ends: "2020-12-31" gives "2021-01-01". Only
            // ParseException is caught, and it returns "".
            now.add(Calendar.DATE, 1);
            Date dt = now.getTime();
            nextdate = df.format(dt);
        } catch (ParseException exception) {
        }
        return nextdate;
    }


    public static  String getFirstDayOfGivenMonth(  String givenDay,String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date curDate = null;
        try {
            curDate = sdf.parse(givenDay);
            Calendar cal = Calendar.getInstance();
            cal.setTime(curDate);
            // The day of month is set to 1 within the same month. Adding zero months leaves the
            // month unchanged. The result is formatted back with the caller's pattern, and a parse
            // failure returns null.
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 0);
            return sdf.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getFirstDayOfNextMonth(String givenDay, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date curDate = null;
        try {
            curDate = sdf.parse(givenDay);
            Calendar cal = Calendar.getInstance();
            cal.setTime(curDate);
            // Moving to day 1 and then adding one month gives the next month's first day:
            // "2020-01-31" in yyyy-MM-dd gives "2020-02-01".
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 1);// 月份加一
            return sdf.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获得系统当前时间
     *
     * @param format
     *            时间格式化参数
     * @return 时间字符串
     */
    public static String getNowDateFormat(String format) {
        String strDate = null;
        SimpleDateFormat formatter = null;
        // A null pattern returns null without formatting anything.
        if (format != null) {
            formatter = new SimpleDateFormat(format);
        }
        else {
            return null;
        }
        java.util.Date now = new java.util.Date();
        strDate = formatter.format(now);
        return strDate;
    }


    /**
     * 比较时间是否在区间内
     */
    public static boolean isEffectiveDate(Date nowDate, Date startDate,
                                          Date endDate) {
        // Calendar.after and before are strict, so this equality check is what makes both ends of
        // the range count as inside. Any null argument throws.
        if (nowDate.getTime() == startDate.getTime()
                || nowDate.getTime() == endDate.getTime()) {
            return true;
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowDate);

        Calendar begin = Calendar.getInstance();
        begin.setTime(startDate);

        Calendar end = Calendar.getInstance();
        end.setTime(endDate);

        // 比较
        if (date.after(begin) && date.before(end)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否合法日期类型(yyyy-MM-dd)
     * @param date
     * @return
     */
    public static boolean isLegalDate(String date){
        if(date!=null&&date.length()==10){
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Parsing and then formatting again exposes lenient rollover: "2020-02-30" parses
                // as 2020-03-01, which no longer equals the input, so it is rejected. The length
                // check rules out unpadded forms such as "2020-2-3".
                String str = fmt.format(fmt.parse(date));
                return date.equals(str);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 是否合法时间类型(yyyy-MM-dd HH:mm:ss)
     * @param time
     * @return
     */
    public static boolean isLegalTime(String time){
        if(time!=null&&time.length()==19){
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The same round trip as isLegalDate. The length of 19 requires every field to be
                // zero-padded.
                String str = fmt.format(fmt.parse(time));
                return time.equals(str);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    /**
     * 对比服务信息日期和当前时间，判断服务日期是否过期
     * 服务日期 > 当前时间 ==> true
     * 服务日期 < 当前时间 ==> false
     *
     * @param entiContndate 服务日期
     * @return true：不过期，false：过期
     */
    public static boolean isNotOverTime(String entiContndate) {
        // The current time is formatted in the same pattern that checktime parses, so both sides
        // are compared at whole-second precision.
        String currentTime = getTime();
        // 服务日期过期的标识
        return checktime(entiContndate, currentTime);
    }

    /**
     * 获取当前时间
     */
    public static String getTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }

    /**
     * 时间对比，比较两个时间的大小
     *
     * @param entiContndate   服务时间
     * @param currentTime     当前时间
     * @return 服务时间晚于当前时间返回true
     */
    public static boolean checktime(String entiContndate, String currentTime) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean flag = false;
        try {
            Date newDay = df.parse(currentTime);
            Date entiDay = df.parse(entiContndate);
            // Only a strictly later service time gives true. An equal time, or a failed parse of
            // either string, leaves false.
            long left = entiDay.getTime() - newDay.getTime();
            if (left > 0) {
                return true;
            }
        } catch (ParseException e) {
        }

        return flag;
    }


    /**
     * @param dateType：Calendar.DATE, Calendar.YEAR, Calendar.MONTH, Calendar.HOUR_OF_DAY,Calendar.MINUTE等
     * @param dateFormat yyyy-MM-dd HH:mm:ss
     * @param value
     * @return
     */
    public static Date getChangeDate(String dateFormat, int dateType,int value ){
        SimpleDateFormat  dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // The first parameter holds the date text, which is trimmed before parsing. dateType
            // picks the Calendar field that value is added to: for example, MONTH with -1 on
            // "2020-03-31 10:00:00" gives 2020-02-29 10:00:00. A parse failure returns null.
            date = dft.parse(dateFormat.trim());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(dateType, value);
            date = calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return date;

    }

}
