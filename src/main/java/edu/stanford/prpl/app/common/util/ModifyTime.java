/*
 * Shifts the last-modified time of each entry directly inside a folder by a given number of hours,
 * printing the old and new times. main takes the folder and the hour count as its two arguments.
 */
package edu.stanford.prpl.app.common.util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ModifyTime {

	public static void main(final String[] args) {
		if (args.length != 2) {
			System.out.println("Usage: java ModifyTime <dir> <hours to add>");
			return;
		}

		File fDir = new File(args[0]);

		try {
			processFolder(fDir, new Integer(args[1]));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void processFolder(File folder, int hoursToAdd)
			throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read, so nothing is
		// changed.
		if (files == null) {
			System.out.println("Path " + folder.toString()
					+ " is not a dir. Processing halted!");
			return;
		}
		for (int i = 0; i < files.length; i++) {
			Date oldDate = new Date(files[i].lastModified());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(oldDate);
			// A negative count moves the time earlier; for example -2 turns 14:00 into 12:00.
			calendar.add(Calendar.HOUR, hoursToAdd);

			Date newDate = calendar.getTime();

			System.out.println("Changing " + files[i].getName()
					+ "'s modified date from " + new Date(files[i].lastModified()) + " to " + newDate);
			files[i].setLastModified(newDate.getTime());
		}
	}
}
