/*
 * Wraps one file in the app's private internal storage, named at construction. write replaces the
 * whole content rather than appending. The two readers differ in line handling: readText appends
 * '\n' after every line, including the last, while read joins lines with the breaks dropped.
 * Stored "a\nb" comes back as "a\nb\n" from readText and "ab" from read. Both return "" on any
 * failure, including a missing file. delete targets getFilesDir, the directory openFileOutput
 * writes to, so all four methods act on the same file.
 */
package com.quarilor.persianonly;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class FileHandler {

    private Context mContext;
    private String strFileName = "";

    FileHandler(String strFileName, Context mContext){
        this.strFileName = strFileName;
        this.mContext = mContext;
    }


    /**
     * Converts the text with the platform default charset; returns false instead of throwing when
     * opening or writing fails.
     */
    public boolean write(String strContent){

        try {
            FileOutputStream fos = mContext.openFileOutput(strFileName, Context.MODE_PRIVATE);
            fos.write(strContent.getBytes());
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Exceptions are swallowed, so a missing file and an empty file both give "".
     */
    public String readText(){
        String strVal = "";

        try {
            StringBuilder returnString = new StringBuilder();
            FileInputStream fIn = mContext.openFileInput(strFileName);
            InputStreamReader isr = new InputStreamReader( new BufferedInputStream(fIn));
            BufferedReader input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
                returnString.append('\n');
            }
            input.close();
            fIn.close();
            strVal = returnString.toString();

        } catch (Exception e) {

        }
        return strVal;
    }

    public String read(){
        String strVal = "";

        try {
            StringBuilder returnString = new StringBuilder();
            FileInputStream fIn = mContext.openFileInput(strFileName);
            InputStreamReader isr = new InputStreamReader( new BufferedInputStream(fIn));
            BufferedReader input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
            input.close();
            fIn.close();
            strVal = returnString.toString();

        } catch (Exception e) {

        }
        return strVal;
    }

    /**
     * Returns false both when no such file exists and when deletion throws.
     */
    public boolean delete(){

        try {
            File dir = mContext.getApplicationContext().getFilesDir();
            File file = new File(dir, strFileName);
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
