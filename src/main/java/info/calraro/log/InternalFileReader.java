/*
 * Reads a file from the app's private internal storage by name. It returns the file's text with
 * all lines joined and line breaks dropped, or an empty string on any failure.
 */
package info.calraro.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// Do not instantiate this class. Use this class statically.
public class InternalFileReader {
    public static String readFile(Context context, String modelPath, String fileName) {
        String ret = "";
        try {
            // try-with-resources closes the reader chain even when reading fails. An IOException,
            // such as a missing file, is printed and the empty string is returned.
            try (FileInputStream fis = context.openFileInput(fileName);
                 InputStreamReader isr = new InputStreamReader(fis);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                ret = sb.toString();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (Throwable e) {
            // 其他错误一律忽略，返回空字符串
        }

        return ret;
    }
}
