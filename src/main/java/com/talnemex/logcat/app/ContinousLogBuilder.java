/*
 * Collects logcat in several rounds into a temporary file and later assembles one report from it.
 * Each appendLogs reads the main and system buffers, writes them with a divider to logcat.tmp
 * under the given directory, and clears logcat so the next round holds only newer lines. commit
 * reads the file back, puts the header and properties in front, deletes the file and returns the
 * text. With a null path nothing is stored, so commit yields only the header and properties.
 */
package com.talnemex.logcat.app;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContinousLogBuilder {
    private static final String LOG_FILE_NAME = "logcat.tmp";
    private final StringBuilder mMain;
    private final StringBuilder mSys;
    private final String mLogPath;
    private final String mHeader;

    public ContinousLogBuilder(int capacity, String header, String filesPath) {
        this.mHeader = header;
		if (filesPath != null) {
            this.mLogPath = filesPath + "/" + LOG_FILE_NAME;
        } else {
			mLogPath = null;
		}
		this.mMain = new StringBuilder(capacity);
        this.mSys = new StringBuilder(capacity);
        // Starts from an empty logcat and with no file left over from an earlier builder.
        clearLogs();
        removeFile();
    }

    public ContinousLogBuilder appendLogs() {
        // The two buffers are reused each round; setting the length to 0 drops the previous round
        // before they are filled again.
        this.mMain.setLength(0);
        this.mSys.setLength(0);
        LogCatUtil.getLogCatMain(mMain);
        LogCatUtil.getLogCatSys(mSys);
        StringBuilder res = new StringBuilder(mMain.length() + mSys.length());
        res.append(mMain);
        addDivider(res);
        res.append(mSys);
        appendFile(res);
        clearLogs();
        return this;
    }

    public void clearLogs() {
        LogCatUtil.clearLogCat();
    }

    public StringBuilder commit() {
        StringBuilder log = readFile();
        // The capacity is only a size estimate: three header lengths plus the stored log.
        StringBuilder res = new StringBuilder(mHeader.length() * 3 + log.length());
        res.append(mHeader);
        addProps(res);
        res.append(log);
        // Deleting the file means a second commit returns only the header and properties.
        removeFile();
        return res;
    }

    public boolean commitAndSend(Activity activity) {
        StringBuilder res = commit();
        return LogSender.sendLog(activity, res);
    }

    private void appendFile(StringBuilder res){
        if(mLogPath == null)return;
        if(res == null)return;
        FileOutputStream fos = null;
        try {
            File file = new File(mLogPath);
            if(!file.exists())
                file.createNewFile();
            // Encodes with the platform default charset, which readFile also uses to decode.
            byte[] buff = res.toString().getBytes();
            // Opened in append mode, so each round is written after the previous ones.
            fos = new FileOutputStream(file, true);
            if(fos != null){
                fos.write(buff);
                fos.flush();
                fos.close();
            }
        } catch (IOException ioe) {
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }

    private StringBuilder readFile(){
        StringBuilder res = new StringBuilder("");
        // A missing file or read error leaves the text read so far, possibly empty, and is not
        // reported.
        if(mLogPath == null)return res;
        FileInputStream fis = null;
        try {
            File file = new File(mLogPath);
            fis = new FileInputStream(file);
            int bufSize = 4096;
            byte[] buff = new byte[bufSize];
            int read = -1;
            while((read = fis.read(buff)) != -1){
                // Each chunk of up to 4096 bytes is decoded on its own.
                res.append(new String(buff, 0, read));
            }
        } catch (IOException ioe) {
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }
        return res;
    }
    private void removeFile(){
        if(mLogPath == null)return;
        File file = new File(mLogPath);
        if(file != null && file.exists())
            file.delete();
    }
    private void addDivider(StringBuilder res){
        res.append("\n===================================\n\n");
    }
    private void addProps(StringBuilder res){
        LogCatUtil.addProps(res);
    }

}
