/*
 * Static file helpers: they open files to read, write and execute access for all users, read and
 * overwrite whole text files, open a stream from a local path or an http address, and close
 * streams. changeFileMode is the core permission routine. chmod and makeParentPath both end in it,
 * and makeParentPath applies it along a chain of directories.
 */
package com.talrifen.util;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

public class FileUtils {
    public static void changeFileMode(File file) {
        // From API 9 the File permission setters are used with ownerOnly false, so the bits apply
        // to all users, and directories are handled by recursing into each child. Older versions
        // start a chmod shell command, recursive for directories, without waiting for it or
        // checking its result.
        if (Build.VERSION.SDK_INT >= 9) {
            if (!file.exists()) {
                return;
            }
            
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
            
            if (file.isDirectory()) {
                file.setExecutable(true, false);
                File[] files = file.listFiles();
                // listFiles returns null for an unreadable directory, and then its children are
                // left unchanged.
                if (files == null) {
                    return;
                }

                for (int i = 0; i < files.length; i++) {
                    changeFileMode(files[i]);
                }
            }
            
        } else {
            if (!file.exists()) {
                return;
            }
            
            String cmd = (file.isDirectory()) ? "chmod -R a+rwx " : "chmod a+rw ";
            
            cmd += file.getPath();
            try {
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
	public static void changeFileMode(String path) {
		changeFileMode(new File(path));
	}
    
	public static void chmod(String path) {
	    changeFileMode(path);
	}
	
    public static native String getPath(int fd);
	public static String getPath(ParcelFileDescriptor pfd) {
		return getPath(pfd.getFd());
	}
	
	public static String loadFileString(String objDir, String objName) throws IOException {
		File fileStatus = new File(objDir, objName);
		FileInputStream fis = new FileInputStream(fileStatus);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		StringBuilder sb = new StringBuilder();
		
		String line;
		
		// A \n is appended to each line, so a non-empty result always ends with a newline and CRLF
		// endings become LF; an empty file gives an empty string.
		while (null != (line = reader.readLine())) {
			sb.append(line + "\n");
		}
		
		fis.close();
		reader.close();
		return sb.toString();
	}
	
	/**
	 *  Changes the mode of every ancestor directory of the file
	 *  up to the one whose path ends with "TALRIFEN".
	 *  
	 * @param file
	 */
	public static void makeParentPath(File file) {
		File parent = file;
		int count = 0;
		String parent_path = parent.getAbsolutePath();
		// The file must lie under a directory whose path ends with TALRIFEN, since the walk climbs
		// until it finds one; count is how many levels up that is, and it is 0 when the file's own
		// path ends that way.
		while(!parent_path.endsWith("TALRIFEN")) {
			parent = parent.getParentFile();
			parent_path = parent.getAbsolutePath();
			count ++;
		}
		
		if(count > 0) {
			// Works downward from the TALRIFEN directory. For /x/TALRIFEN/a/b.txt, count is 2, so
			// the first pass chmods /x/TALRIFEN and the second chmods /x/TALRIFEN/a; the file
			// itself is never passed.
			while(count > 0) {
				parent = file;
				for(int i = count; i >0; i--)
					parent = parent.getParentFile();
				
				FileUtils.chmod(parent.getAbsolutePath());
				count--;
			}
		}
	}
	
	public static void closeInputStream (InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes a stream or file that may be null, printing a failure to close.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static InputStream getInputStream(String uri) {
		InputStream result = null;
		
		// Any uri starting with http, https included, is fetched over the network, and anything
		// else is opened as a local path. A failure prints a stack trace and returns null.
		if(uri.startsWith("http")) {
			try {
				result = NetworkUtils.getStreamFromWebAddress(uri);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} else {
			
			try {
				result = new FileInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static void writeFile(String fileDir, String fileName, String str) throws IOException {
		File targetFile = new File(fileDir, fileName);
		if (!targetFile.exists()) {
			targetFile.createNewFile();
		}
		
		RandomAccessFile ranFile = new RandomAccessFile(targetFile, "rw");
		ranFile.seek(0);
		
		byte[] buff = new byte[1024];
		int len;
		
		InputStream inputStream = new ByteArrayInputStream(str.getBytes());
		while( (len = inputStream.read(buff)) != -1 ) {
			ranFile.write(buff, 0, len);
		}
		
		inputStream.close();
		// Truncates the file to the bytes just written, so a shorter string fully replaces a
		// longer file: a 5000-byte file rewritten with 300 bytes ends at 300.
		ranFile.setLength(ranFile.getFilePointer());
		ranFile.close();
	}
}
