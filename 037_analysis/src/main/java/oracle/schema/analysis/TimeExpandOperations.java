/*
 * Turns a date-hierarchy hint into date levels. The letters y, q, m and w, the pair dd, and an odd
 * count of d each enable one level, always ordered year, quarter, month, week, weekday, day of
 * month. One method renders those levels for a date; the other builds the column id followed by
 * one zero per level. The step methods pick the smallest unit the hint names, with a week as 7
 * days, a quarter as 3 months, and 5 days when no letter matches.
 */
package oracle.schema.analysis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TimeExpandOperations {
	private static SimpleDateFormat yearFormat = new SimpleDateFormat("y");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
	private static SimpleDateFormat weekFormat = new SimpleDateFormat("w");
	private static SimpleDateFormat dayInMonthFormat = new SimpleDateFormat("d");
	private static SimpleDateFormat dayInWeekFormat = new SimpleDateFormat("EEE");
	
	 static String[] dateHierarchyTree(Calendar d, String hint, String originalString) {
		String hierStr = "";
		if (hint.contains("y")) {
			hierStr += yearFormat.format(d.getTime()) + ";";
		}
		if (hint.contains("q")) {
			// Calendar months are zero-based, so e.g. MONTH 4 (May) gives 4/3+1 = Q2.
			hierStr += "Q" + (d.get(Calendar.MONTH) / 3 + 1) + ";";
		}
		if (hint.contains("m")) {
			hierStr += monthFormat.format(d.getTime()) + ";";
		}
		if (hint.contains("w")) {
			hierStr += "W" + weekFormat.format(d.getTime()) + ";";
		}
		if (hint.contains("dd")) {
			hierStr += dayInWeekFormat.format(d.getTime()) + ";";
		}
		// Counts d characters: "d" adds the day of month, "dd" only the weekday, "ddd" both.
		if ((hint.length() - hint.replaceAll("d", "").length()) % 2 == 1) {
			hierStr += dayInMonthFormat.format(d.getTime()) + ";";
		}
		// The original string becomes the last element after the split on semicolons.
		hierStr += originalString;
		String[] hierArr = hierStr.split(";");
		return hierArr;
			
	}

	 static ArrayList<Integer> dateHierarchyTree(String hint, int colId) {
		ArrayList<Integer> hier = new ArrayList<Integer>();
		hier.add(colId);
		if (hint.contains("y")) {
			hier.add(0);
		}
		if (hint.contains("q")) {
			hier.add(0);
		}
		if (hint.contains("m")) {
			hier.add(0);
		}
		if (hint.contains("w")) {
			hier.add(0);
		}
		if (hint.contains("dd")) {
			hier.add(0);
		}
		if ((hint.length() - hint.replaceAll("d", "").length()) % 2 == 1) {
			hier.add(0);
		}
		return hier;
	}
	
	 static int getMinimalDateStepType(String hint) {
		if (hint.contains("d"))
			return Calendar.DAY_OF_MONTH;
		if (hint.contains("w"))
			return Calendar.DAY_OF_MONTH;

		if (hint.contains("m"))
			return Calendar.MONTH;
		if (hint.contains("q"))
			return Calendar.MONTH;
		if (hint.contains("y"))
			return Calendar.YEAR;
		return Calendar.DAY_OF_MONTH;

	}

	static int getMinimalDateStepAmount(String hint) {
		if (hint.contains("d"))
			return 1;
		if (hint.contains("w"))
			return 7;

		if (hint.contains("m"))
			return 1;
		if (hint.contains("q"))
			return 3;
		if (hint.contains("y"))
			return 1;
		return 5;
	}

	
}
