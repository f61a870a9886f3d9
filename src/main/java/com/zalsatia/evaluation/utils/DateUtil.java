package com.zalsatia.evaluation.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * SimpleDateFormat keeps mutable state, so these shared instances should be used from one thread
 * at a time. Only getDateMMDDYYYY serialises its calls.
 */
public class DateUtil {
	/**
	 * The 1L forces long arithmetic. Thirty days is 2,592,000,000 ms, which exceeds the int range.
	 */
	public static final long MILLI_ONE_DAY = 1L * 24 * 60 * 60 * 1000;
	public static final long MILLI_ONE_WEEK = 1L * 24 * 60 * 60 * 1000 * 7;
	public static final long MILLI_30_DAY = 1L * 24 * 60 * 60 * 1000 * 30;
	private static DateFormat MMddyyyyFormat = new SimpleDateFormat("MM-dd-yyyy");
	private static DateFormat yyyyMMddFormat = new SimpleDateFormat("yyyy.MM.dd");
	private static DateFormat yyyyMMddFormatCN = new SimpleDateFormat("yyyy年MM月dd日");
	private static DateFormat yyyyMMdd2Format = new SimpleDateFormat("yyyy-MM-dd");
	private static DateFormat HHmmFormat = new SimpleDateFormat("HH:mm");
	private static DateFormat yyyy_MMddFormat = new SimpleDateFormat("yyyy;MM-dd");
	private static SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");

	/**
	 * 秒为单位时间戳转化为MM-dd-yyyy格式的字符串
	 * 
	 * @param milliTime
	 * @return
	 */
	public static String formatMMDDYYYY(Long milliTime) {
		// The argument is in seconds despite its name and is multiplied by 1000. Zero or negative
		// gives "", and a null argument fails on unboxing. The same rules hold for the sibling
		// formatters.
		if (milliTime <= 0) {
			return "";
		}
		return MMddyyyyFormat.format(new Date(milliTime * 1000));
	}
	
	/**
	 * 秒为单位时间戳转化为yyyy.MM.dd格式的字符串
	 * 
	 * @param milliTime
	 * @return
	 */
	public static String formatYYYYMMDDDotted(Long milliTime) {
		if (milliTime <= 0) {
			return "";
		}
		return yyyyMMddFormat.format(new Date(milliTime * 1000));
	}
	
	/**
	 * 秒为单位时间戳转化为yyyy年MM月dd日格式的字符串
	 * 
	 * @param milliTime
	 * @return
	 */
	public static String formatYYYYMMDDCN(Long milliTime) {
		if (milliTime <= 0) {
			return "";
		}
		return yyyyMMddFormatCN.format(new Date(milliTime * 1000));
	}
	
	
	/**
	 * The output pattern is MM-dd-yyyy, and a null date gives "".
	 */
	public static synchronized String getDateMMDDYYYY(Date date) {
		if (date == null){
			return "";
		}else{
			return DateUtil.MMddyyyyFormat.format(date);
		}
    }

	/**
	 * 秒为单位时间戳转化为yyyy-MM-dd格式的字符串
	 * 
	 * @param milliTime
	 * @return
	 */
	public static String formatYYYYMMDD(Long milliTime) {
		if (milliTime <= 0) {
			return "";
		}
		return yyyyMMdd2Format.format(new Date(milliTime * 1000));
	}
	/**
	 * 秒为单位时间戳转化为yyyy;MM-dd格式的字符串
	 * 
	 * @param milliTime
	 * @return
	 */
	public static String formatYYYY_MMDD(Long milliTime) {
		if (milliTime <= 0) {
			return "";
		}
		return yyyy_MMddFormat.format(new Date(milliTime * 1000));
	}
	
	/**
	 * 秒为单位时间戳转化为HH:mm格式的字符串
	 * 
	 * @param milliTime
	 * @return
	 */
	public static String formatHHMM(Long milliTime) {
		if (milliTime <= 0) {
			return "";
		}
		return HHmmFormat.format(new Date(milliTime * 1000));
	}
	/**
	 * 
	 * @param birthday
	 * @param updateTime
	 * @return String 年龄
	 */
	public static String formatAge(Long birthday, Long updateTime){
		
		// The elapsed seconds are read as a UTC date after the epoch. Year minus 1970, month minus
		// 1 and day of month minus 1 give the age. For example, 400 days (34,560,000 s) is
		// 1971-02-05, which gives "1岁零1个月".
		Long age = updateTime - birthday;
		int year,month,day = 0;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		year = Integer.valueOf(sdf.format(age * 1000)) - 1970;

		SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		month = Integer.valueOf(sdf2.format(age * 1000)) - 1;

		SimpleDateFormat sdf3 = new SimpleDateFormat("dd");
		sdf3.setTimeZone(TimeZone.getTimeZone("UTC"));
		day = Integer.valueOf(sdf3.format(age * 1000)) - 1;
		
		// An age under one day reads "0天".
		if(year == 0 && month == 0){
			return String.valueOf(day)+"天";
		}
		else if(year == 0 && month != 0){
			return String.valueOf(month)+"个月";
		}
		else if(year != 0 && month == 0){
			return String.valueOf(year)+"岁整";
		}
		else{
			return String.valueOf(year)+"岁零"+String.valueOf(month)+"个月";
		}
	}
	
	/**
	 * Takes milliseconds, unlike the formatters above. Dates in the default zone become yyyyMMdd
	 * integers, whose numeric order matches date order. The result is true only when end falls on
	 * a later calendar day, so the same day gives false.
	 */
	public static boolean isBig(final long curMilli , final long endMilli ){
		String curDateFormat = formatDate.format(new Date(curMilli));
		String endDateFormat = formatDate.format(new Date(endMilli));
		
		int curDate = Integer.valueOf(curDateFormat);
		int endDate = Integer.valueOf(endDateFormat);
		return endDate > curDate;
	}
}
