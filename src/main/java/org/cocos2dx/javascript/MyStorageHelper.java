/*
 * Static helpers over the device's shared external storage. They check that storage is mounted,
 * resolve a public directory by type, test whether a path is a regular file, and read or write a
 * whole file as bytes. Read and write errors are printed and not passed on to the caller.
 */
package org.cocos2dx.javascript;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * External storage (SD card) helpers.
 */
public class MyStorageHelper {

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPublicDir(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    public static byte[] loadFileFromSDCard(String path) {
        File file = new File(path);
        // The buffer is sized from the file's length at call time. A missing file has length 0, so
        // opening it fails and an empty array comes back.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a read error the array is still returned, so part of it may be left as zeros.
        return data;
    }

    public static void saveFileToSDCardPublicDir(byte[] data, String type, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        // Any missing parent folders are created here. The result is not checked, so a failure
        // shows up only as the IOException from opening the stream.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
