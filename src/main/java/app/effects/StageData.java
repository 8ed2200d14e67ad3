/*
 * Holds static state shared across stages: a calendar and start date set when the class loads, a
 * shared name, the current stage text, five integer lists and default flags.
 */
package app.effects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class StageData {
	
	public static Calendar calendar = Calendar.getInstance();
	public static Date startDate = new Date();
	public static String sharedName;
	/** Text of the stage being read; loadStageText clears it. */
	public static String current;
	public static List<Integer> firstList = new ArrayList<Integer>(),
			secondList = new ArrayList<Integer>(), thirdList = new ArrayList<Integer>(),
			fourthList = new ArrayList<Integer>(), fifthList = new ArrayList<Integer>();
	/**
	 * Arrays.asList gives a fixed-size list, so set works but add and remove throw.
	 */
	public static List<Integer> defaultFlags = Arrays.asList(1, 0, 2, 0, 0, 0, 0, 0);
	
}
