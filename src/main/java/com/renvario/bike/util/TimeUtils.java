package com.renvario.bike.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	/**
	 * The local time now, as saved with the last position.
	 */
	public static String now() {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
	}
}
