/*
 * Saves the current calendar date and time into an ACache store, then compares today against that
 * saved date to tell a first run from later ones. initDate refreshes the shared static fields from
 * a new Calendar. saveDate stores those fields as strings, and DateToDate reads them back.
 * saveDate must therefore have run once before DateToDate, or parsing a missing value throws
 * NumberFormatException.
 */
package com.lemon.lemonhelper.helper.util;

import com.lemon.lemonhelper.helper.ApplicationMain;

import java.util.Calendar;

public class DateUtils {

    public static int day=0;//日
    public static int month=0;//月
    public static int year=0;//年
    public static int hour=0;//小时
    public static int minute=0;//分钟
    public static int second=0;//秒
    /**
     * Created when the class loads, so ApplicationMain.appContext must already be set the first
     * time DateUtils is used.
     */
    private static ACache mCache=ACache.get(ApplicationMain.appContext);
    private static Calendar mCalendar=Calendar.getInstance();//获取系统的日期

    public static void initDate(){
        mCalendar=Calendar.getInstance();
        year=mCalendar.get(Calendar.YEAR);// 获取当前年份
        // Calendar months run from 0 to 11, so this field is one less than the month saveDate
        // stores.
        month=mCalendar.get(Calendar.MONTH);//获取当前月份
        day=mCalendar.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);
        second=mCalendar.get(Calendar.SECOND);
    }

    //保存日期到本地
    public static void saveDate(){
        initDate();
        mCache.put("day",String.valueOf(day));//日
        mCache.put("month",String.valueOf(month+1));//月 ,月份是从0开始算的所以要+1
        mCache.put("year",String.valueOf(year));//年
        mCache.put("hour",String.valueOf(hour));//小时
        mCache.put("minute",String.valueOf(minute));//分钟
        mCache.put("second",String.valueOf(second));//秒
        printDate();
    }

    //第一次 返回true 安装 不是第一次返回false 更新
    public static boolean isFirst(){
        // Only the "day" key is checked; saveDate writes it first.
        return  mCache.getAsString("day")==null;
    }

    //当前日期晚于保存的日期时返回true
    public static boolean DateToDate(){
        // Starts as true and becomes false when today falls on or before the saved date. Example
        // in the same year: saved month 3 and day 10, today Calendar month 2 (3 after adding 1).
        // Day 10 gives 3<=3 and 10<=10, so the result is false; day 11 fails day<=lastday, so it
        // stays true.
        boolean later=true;
        initDate();
        int lastyear=Integer.parseInt( mCache.getAsString("year"));
        // A later year skips every check and stays true. An earlier year passes both inner tests
        // through year<lastyear, giving false.
        if (year<=lastyear){
            int lastmonth=Integer.parseInt(mCache.getAsString("month"));
            //保存的月份已+1
            if (year<lastyear || month+1<=lastmonth){
                int lastday=Integer.parseInt(mCache.getAsString("day"));
                if (year<lastyear || month+1<lastmonth || day<=lastday){
                    later=false;
                }
            }
        }
        return later;
    }


    public static void  printDate(){

        // Prints the cached strings, not the static fields, so it shows exactly what was stored.
        System.out.println("Date Log：" +
                        "day："+mCache.getAsString("day")+
                        "\nmonth："+mCache.getAsString("month")+
                        "\nyear："+mCache.getAsString("year")+
                        "\nhour："+mCache.getAsString("hour")+
                        "\nminute："+mCache.getAsString("minute")+
                        "\nsecond："+mCache.getAsString("second")
        );



    }

}
