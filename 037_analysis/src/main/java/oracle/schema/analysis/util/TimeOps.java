/*
 * Classifies a span in milliseconds as a day, week, month, quarter or year by checking it against
 * tolerance windows. It also maps a text hint to a typical span length and widens a pair of
 * calendars in place so they cover whole periods of the classified kind.
 */
package oracle.schema.analysis.util;

import java.util.Calendar;

public class TimeOps {
    
    /**
     * Each day bound allows one hour either way around 24 hours; longer bounds add that slack to
     * one day only, so a month spans from 28 days less an hour to 31 days plus an hour.
     */
    private static long dayMax = 25*60*60*1000; 
    private static long dayAvr = 24*60*60*1000;
    private static long dayMin = 23*60*60*1000;
    private static long weekMax = 6*dayAvr+dayMax; 
    private static long weekMin = 6*dayAvr+dayMin; 
    private static long monthMax = 30*dayAvr+dayMax; 
    private static long monthMin = 27*dayAvr+dayMin; 
    private static long quarterMax = 91*dayAvr+dayMax;
    private static long quarterMin = 89*dayAvr+dayMin;
    private static long yearMax = (365+1)*dayAvr+0; 
    private static long yearMin = (365)*dayAvr+0; 
    
    public static boolean isDay(long timeStep){
	return (timeStep <= dayMax && timeStep >= dayMin);
    }
    
    public static boolean isWeek(long timeStep){
	return (timeStep <= weekMax && timeStep >= weekMin);
    }
    
    public static boolean isMonth(long timeStep){
	return (timeStep <= monthMax && timeStep >= monthMin);
    }

    public static boolean isQuarter(long timeStep){
	return (timeStep <= quarterMax && timeStep >= quarterMin);
    }
    
    public static boolean isYear(long timeStep){
	return (timeStep <= yearMax && timeStep >= yearMin);
    }

    /**
     * Letters are tested in the order d, w, m, q, y and the first hit wins, so "weekday" yields a
     * day; month gives 29.5 days, quarter 91 days and year 365.5 days.
     */
    public static long getMinimalTimeRangeRequired(String hint){
			if(hint.toLowerCase().contains("d"))
				return dayAvr;
			if(hint.toLowerCase().contains("w"))
				return 7*dayAvr;
			if(hint.toLowerCase().contains("m"))
				return (monthMax+monthMin)/2;
			if(hint.toLowerCase().contains("q"))
				return (quarterMax+quarterMin)/2;
			if(hint.toLowerCase().contains("y"))
				return (yearMax+yearMin)/2;
			
			return dayAvr;
    }

    /**
     * timeRange picks the period kind; a day-sized or non-positive range leaves both calendars
     * untouched, and only date fields change, not time of day.
     */
    public static void modifyLastAndFirstDatesOfPeriod(long timeRange, long timeStep, Calendar startDate, Calendar endDate){
	if(timeRange>0){
	    if(!isDay(timeRange))
		if(isWeek(timeRange)){
		    startDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		    endDate.set(Calendar.DAY_OF_WEEK, endDate.getMaximum(Calendar.DAY_OF_WEEK));
		}else
		    if(isMonth(timeRange)){
			startDate.set(Calendar.DAY_OF_MONTH, 1);//first day of month
			endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		    }else
			if(isQuarter(timeRange)){
			    //find the quarter
			    int sq =startDate.get(Calendar.MONTH)/3;//0,1,2,3 value
			    startDate.set(Calendar.MONTH, sq*3);//first month of quarter
			    startDate.set(Calendar.DAY_OF_MONTH, 1);//first day
			    int eq =endDate.get(Calendar.MONTH)/3;//0,1,2,3 value
			    // Without this, an end date of May 31 moved to June would become July 1.
			    endDate.set(Calendar.DAY_OF_MONTH, 1);//avoid rolling over into the next month
			    endDate.set(Calendar.MONTH, eq*3+2);//last month of quarter
			    endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}else
			    if(isYear(timeRange)){
				startDate.set(Calendar.MONTH, Calendar.JANUARY);
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				endDate.set(Calendar.MONTH, Calendar.DECEMBER);
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getMaximum(Calendar.DAY_OF_MONTH));
			    }
	}

    }
}
