/*
 * Appends one line of content to a file under externalFilesDir/modelPath/subdir, creating the
 * directories when they are absent. It returns false if anything throws and true otherwise.
 */
package info.calraro.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

// Do not instantiate this class. Use this class statically.
public class ExternalFileWriter {
    public static boolean appendExternalFile(Context context, String modelPath, String subdir, String fileName, String content) {
        boolean ret = true;

        try {
            String root = context.getExternalFilesDir(null) + "/" + modelPath + "/" + subdir;
            File dirFiles = new File(root);
            // The result of mkdirs is not checked; if creation fails, opening the file throws and
            // the method returns false.
            if( !dirFiles.exists() ) {
                dirFiles.mkdirs();
            }

            File f = new File(dirFiles, fileName);
            FileOutputStream fos = new FileOutputStream(f, true);
            try {
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                // The separator goes first, so each call puts its content on a new line.
                osw.write(System.getProperty("line.separator"));
                osw.write(content);
                osw.close();
            } finally {
                fos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
