/*
 * Static logging helpers under one tag. Verbose messages go only to logcat, while error messages
 * also get a timestamp and are appended to app.log in a folder on external storage.
 */
package uk.co.jallaren.harrypotterclock;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class Log {

	private static final String LOGTAG = "DoodleBird";
	private static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss,SSS");


	static void v(String logMe){
		android.util.Log.v(LOGTAG, logMe);
	}

	static void e(String logMe){
		android.util.Log.e(LOGTAG, logMe);
		writeWithTimeToExternalFile(logMe);
	}

	static void e(String logMe, Exception ex){
		android.util.Log.e(LOGTAG, logMe, ex);
		writeWithTimeToExternalFile(logMe);
	}

	private static void writeWithTimeToExternalFile(String message) {
		writeToExternalFile(formatter.format(new Date()) + " " + message + "\n");
	}

	private static void writeToExternalFile(String message)  {
		String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dir = new File (sdpath + "/DoodleBird");
		// mkdir simply returns false if the folder already exists, and that result is ignored, so
		// every call can run it.
		dir.mkdir();

		FileOutputStream fos = null;
		File myFile = new File(sdpath + "/DoodleBird/app.log");
		try
		{
			// Opens in append mode so earlier entries are kept. Any failure to open or write is
			// caught and dropped, so error logging never reports a file problem to its caller.
			fos = new FileOutputStream(myFile, true);
			fos.write(message.getBytes());
		} catch (Exception e) {
			// caught and swallowed
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// cant really do anything
				}
			}
		}
	}



}
