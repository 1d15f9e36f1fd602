/*
 * Finds the primary and secondary storage roots from the app's external files directories, and
 * checks whether the secondary one accepts writes. getSdCard and getExtSdCard strip the
 * app-specific suffix from each path returned by getExternalFilesDirs to get the volume root.
 * getSdCard keeps index 0 and getExtSdCard keeps index 1, after first trying the SECONDARY_STORAGE
 * environment variable. extSdCardWritable calls getExtSdCard and writes a small test file at that
 * root.
 */
package com.downloader.smule.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.downloader.smule.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private final Context context;

    public FileUtils(Context ctx){
        context = ctx;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getSdCard(){
        String path = null;
        // Buscar directorio SD
        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir!=null && filedir.length>0){
            for (int i = 0; i < filedir.length; i++) {
                File getDir = filedir[i];
                if(getDir!=null){
                    // Stripping the suffix turns
                    // /storage/emulated/0/Android/data/com.droid.singdownloader/files into
                    // /storage/emulated/0. A path without that exact suffix is left unchanged.
                    String getpath = getDir.toString().replace("/Android/data/com.droid.singdownloader/files", "");
                    File myPath = new File(getpath);
                    // Only index 0 can set the result, so the method returns the primary root, or
                    // null if that root is missing or unreadable.
                    if(myPath!=null && myPath.exists() && myPath.isDirectory() && myPath.canRead() && i==0){
                        path = getpath;
                    }
                }
            }
        }
        return path;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCard(){
        String path = null;

        String getpath;
        // A readable directory named by SECONDARY_STORAGE is returned right away and skips the
        // directory scan.
        String env = System.getenv("SECONDARY_STORAGE");
        if (env != null){
            getpath=env;
            File myPath = new File(getpath);
            if(myPath!=null && myPath.exists() && myPath.isDirectory() && myPath.canRead()){
                path=getpath;
                return path;
            }
        }

        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir!=null && filedir.length>0){
            for (int i = 0; i < filedir.length; i++) {
                File getDir = filedir[i];
                if(getDir!=null){
                    getpath = getDir.toString().replace("/Android/data/com.droid.singdownloader/files", "");
                    File myPath = new File(getpath);
                    // Only index 1, the first secondary volume, can set the result; on a device
                    // with one volume the method returns null.
                    if(myPath!=null && myPath.exists() && myPath.isDirectory() && myPath.canRead() && i==1){
                        path = getpath;
                    }
                }
            }
        }

        return path;
    }

    public boolean extSdCardWritable(){
        boolean writable = false;

        // Returns false without touching the disk when no secondary root was found.
        String sExtSdCard = getExtSdCard();
        if (sExtSdCard != null){
            try {
                String sFileName = "SmuleDownloader_Test.txt";
                String body = context.getResources().getString(R.string.setting_generate_file);

                File root = new File(sExtSdCard);
                File testFile = new File(root, sFileName);

                // try-with-resources closes the writer even when append fails. The test file is
                // not deleted afterwards.
                try (FileWriter writer = new FileWriter(testFile)) {
                    writer.append(body);
                    writer.flush();
                }
                // Reached only when creating, writing and closing the file all succeed; any
                // IOException leaves writable false.
                writable = true;
            }catch (IOException e){
            }
        }
        return writable;
    }
}
