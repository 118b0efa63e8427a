/*
 * Converts between dp and pixels using the screen density, and checks whether the date and time in
 * a pair of pickers is not earlier than now by comparing year, month, day, hour and minute in
 * turn.
 */
package com.bellebex.main.util;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 和屏幕显示有关的工具类
 */
public class DisplayUtils {

	/** 把dp转化成px */
	public static int dpToPx(Context cxt, float dp){
		float density = cxt.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to nearest, so 5 dp at density 1.5
		// is 7.5 + 0.5, which gives 8.
		return (int)(dp * density + 0.5f);
	}

	/** 把px转化为dp */
	public static int pxToDp(Context cxt, float px){
		float density = cxt.getResources().getDisplayMetrics().density;
		// The same rounding applies, so 8 px at density 1.5 is 5.33 + 0.5, which gives 5.
		return (int)(px / density + 0.5f);
	}

	/**
	 *  判断年月日时分是在当前时间之前还是之后
	 * @return 不在当前时间之前（或任一选择器为null）返回true 否则返回false
	 */
	public static boolean isNotBeforeNow(DatePicker datePicker, TimePicker timePicker){
		boolean isNotBeforeNow = false;
		if (null == datePicker || null == timePicker) return true;
		// 判断选中的时间是否是在当前时间之后
		Calendar cnow = Calendar.getInstance();
		// Each level returns true on a strictly later field and only goes deeper on equality;
		// getMonth and Calendar.MONTH are both zero-based, so they compare directly.
		if (datePicker.getYear() >= cnow.get(Calendar.YEAR)) {
			if (datePicker.getYear() > cnow.get(Calendar.YEAR)) {
				isNotBeforeNow = true;
			} else if (datePicker.getMonth() >= cnow.get(Calendar.MONTH)){
				if (datePicker.getMonth() > cnow.get(Calendar.MONTH)) {
					isNotBeforeNow = true;
				} else if (datePicker.getDayOfMonth() >= cnow.get(Calendar.DAY_OF_MONTH)) {
					if (datePicker.getDayOfMonth() > cnow.get(Calendar.DAY_OF_MONTH)) {
						isNotBeforeNow = true;
					} else if (timePicker.getCurrentHour() >= cnow.get(Calendar.HOUR_OF_DAY)) {
						if (timePicker.getCurrentHour() > cnow.get(Calendar.HOUR_OF_DAY)) {
							isNotBeforeNow = true;
						} else if (timePicker.getCurrentMinute() >= cnow.get(Calendar.MINUTE)) {
							// Seconds are ignored, so a time within the current minute counts as
							// not before now.
							isNotBeforeNow = true;
						}
					}
				}
			}
		}
		return isNotBeforeNow;
	}
}
