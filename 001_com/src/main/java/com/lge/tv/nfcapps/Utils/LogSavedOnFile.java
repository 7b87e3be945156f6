/*
 * Appends timestamped debug lines to a text file on external storage. The static block runs once,
 * when the class loads, and sets both the file path and the on/off flag according to whether
 * external storage is mounted. doLogSavedOnFile then checks release mode, that flag, null input
 * and the file size, in that order, before appending one line. reset deletes the file and writes a
 * marker line as the first entry of the new file.
 */
package com.lge.tv.nfcapps.Utils;

import android.os.Environment;
import android.util.Log;

import com.lge.tv.nfcapps.Base.BasePie;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class LogSavedOnFile {

  public static String LOG_FILE_PATH = "";

  public static boolean APPEND_TIME = true;

  /**
   * Multiplied by 1024 in the size check, so writing stops once the file is larger than 1,048,576
   * bytes.
   */
  public static final int MAX_FILE_SIZE = 1024;

  public static boolean isSupportFileLog = false;


  static {

    boolean HaveSD = Environment.getExternalStorageState().equals(
        android.os.Environment.MEDIA_MOUNTED);

    if( HaveSD ) {

      String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();

      LOG_FILE_PATH = SDPath+"/andlog.txt";

      isSupportFileLog = true;

    }
    else  {

      isSupportFileLog = false;

    }
  }

  public static void reset()  {

    File  file = new File(LOG_FILE_PATH);

    file.delete();

    doLogSavedOnFile("<---------------reset time : ");

  }

  public static void doLogSavedOnFile(String _TextMessage) {

    if(BasePie._isReleaseMode) return;

    if(isSupportFileLog == false) {

      Log.w("lg", "isSupportFileLog is false. so return!");

      return;
    }

    if(_TextMessage == null) {

      return;

    }

    // length() is 0 for a file that does not exist yet, so a missing file passes the check. The
    // check runs before the write, so the last line written can take the file past the cap.
    File  file = new File(LOG_FILE_PATH);

    // Stop logging once the file exceeds MAX_FILE_SIZE kilobytes
    if( file.length() > MAX_FILE_SIZE * 1024 ) {

      Log.e("lgFILELOG", "LogFile is Full : ");

      return;

    }

    if(APPEND_TIME) {

      Calendar cal = Calendar.getInstance();

      // Calendar months are zero-based, hence the +1. Hour and minute are not padded, so 9 h 5 min
      // 7 s prints as 9:5:07.
      _TextMessage = String.format("[%d-%02d-%02d] %d:%d:%02d",
          cal.get(Calendar.YEAR),
          cal.get(Calendar.MONTH)+1,
          cal.get(Calendar.DATE),
          cal.get(Calendar.HOUR_OF_DAY),
          cal.get(Calendar.MINUTE),
          cal.get(Calendar.SECOND)
      )+" = "+_TextMessage;

    }

    if( LOG_FILE_PATH.length() == 0 ) {

      return;

    }

    File  logFile = new File(LOG_FILE_PATH);

    FileOutputStream fos = null;
    try {
      // The true argument opens the file in append mode, so each call adds a line after the
      // existing content. getBytes() uses the platform's default charset.
      fos = new FileOutputStream(logFile, true);

      if(fos != null) {

        fos.write(_TextMessage.getBytes());
        fos.write("\n".getBytes());
        fos.flush();

      }

    } catch (Exception e) {

      Log.e("lgFILELOG", "FileOutputStream error : "+e.getMessage());

    } finally {

      // Closing in finally releases the file handle even when the write fails.
      if( fos != null )  {

        try {

          fos.close();

        } catch (Exception occu) {

          Log.e("lgFILELOG", "FileOutputStream close error : "+occu.getMessage());

        }
      }
    }

  }

}
