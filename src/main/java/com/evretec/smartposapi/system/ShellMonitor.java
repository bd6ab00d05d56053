/*
 * Runs one shell command through sosu with -c and reports success by whether the command wrote
 * nothing to its error stream. A helper thread drains standard output while the calling thread
 * drains standard error. The code waits for the process only after both readers finish. The
 * finally block then closes both streams and the process's input pipe and destroys the process.
 */
package com.evretec.smartposapi.system;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellMonitor {
	private final static String TAG = ShellMonitor.class.getSimpleName();
    
    /**
     * 执行linux命令
     * @param cmd
     * @return　true:成功,false:失败
     */
    public static boolean executeCmd(String cmd){
    	Log.i(TAG, "cmd#"+cmd);
    	boolean result = false;
    	Process process = null;
    	InputStream is = null;
    	InputStream err = null;
		try {
			process = Runtime.getRuntime().exec(new String[]{"sosu","-c",cmd});
			if(process != null){
				// both pipes are read while the command runs, so a full pipe cannot stop it
				final InputStream out = is = process.getInputStream();
				final String[] info = new String[1];
				Thread reader = new Thread(() -> info[0] = getInfo(out));
				reader.start();
				err = process.getErrorStream();
				String errorInfo = getInfo(err);
				reader.join();
				process.waitFor();
				// Success depends only on an empty error stream, not on the exit status. Any text
				// on stderr makes the call return false.
				if (TextUtils.isEmpty(errorInfo)){
					Log.i(TAG, ""+info[0]);
					result = true;
				}else{
					Log.e(TAG, ""+errorInfo);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Execute error", e);
		} catch (InterruptedException e) {
			// If the thread is interrupted while joining or waiting, result stays false, and the
			// process is still destroyed in finally.
			Log.e(TAG, "Execute error", e);
		} finally{
        	if(is !=null){
        		try {
        			is.close();
        		} catch (IOException e) {
        			Log.e(TAG, "close input stream", e);
        		}
        	}
        	
        	if(err !=null){
        		try {
        			err.close();
        		} catch (IOException e) {
        			Log.e(TAG, "close error stream", e);
        		}
        	}
        	
        	if(process != null){
        		if(process.getOutputStream() != null){
        			try {
        				process.getOutputStream().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
        		process.destroy();
        	}
        	
        }
        return result;
    }
    
    /**
     * Reads the stream to its end line by line and adds a newline after each line. Empty output
     * gives an empty string and a null stream gives null. A read error ends the loop, and the text
     * read so far is returned.
     */
    private static String getInfo(InputStream is){
    	if (is == null) return null;
        
        StringBuilder sb = new StringBuilder();
        String line="";
        BufferedReader br = null;
        try{
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null){
                line += "\n";
                sb.append(line);
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally{
        	try {
        		br.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        return sb.toString();
    }
}
