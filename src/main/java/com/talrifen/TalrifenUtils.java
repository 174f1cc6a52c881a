package com.talrifen;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class TalrifenUtils {
	
	private TalrifenUtils() {
		
	}
	
	public static void changeFilePermission(File f) {
		changeFilePermission(f, true);
	}
	
	/**
	 * 지정된 파일 또는 디렉토리의 permission을 변경한다.  
	 * @param f 대상
	 * @param recursive 하위 디렉토리까지 변경 여부. (대상이 디렉토리일 경우만)
	 */
	@SuppressLint("NewApi")
	public static void changeFilePermission(File f, boolean recursive) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// 2.3(API 9) 버전부터는 File API로 permission을 변경한다.
			
			if (f.exists() == false)
				return;
			
			f.setReadable(true, false);
			f.setWritable(true, false);
			f.setExecutable(true, false);
			
			if (f.isDirectory()) {
				f.setExecutable(true, false);
				
				if (recursive == false)
					return;
				
				File[] childs = f.listFiles();
				
				if (childs == null)
					return;
				
				for (int i=0; i<childs.length; i++) {
					changeFilePermission(childs[i], recursive);
				}
			}
			
		} else {
			// 2.2 이하 버전은 chmod 명령을 실행한다.
			if (f.exists() == false)
				return;
			
			String cmd = null;
			
			if (f.isDirectory())
				cmd = "chmod -R a+rwx " + f.getPath();
			else
				cmd = "chmod a+rwx " + f.getPath();
	
			Log.i("NEXACROEXTRA", "cmd=>" + cmd);
			
			try {
				Runtime.getRuntime().exec(cmd);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("NEXACROEXTRA", "TalrifenUtils.changeFileMode error.", e);
			}
		}
	}
	
	public static void changeFilePermission(String fileName) {
		changeFilePermission(fileName, true);
	}
	
	/**
	 * 지정된 파일 또는 디렉토리의 permission을 변경한다.
	 * @param fileName 대상 파일 풀패스
	 * @param recursive 하위 디렉토리까지 변경 여부. (대상이 디렉토리일 경우만)
	 */
	public static void changeFilePermission(String fileName, boolean recursive) {
		
		File file = new File(fileName);
		
		changeFilePermission(file, recursive);
	}
	
	public static String completePath(String path1, String path2) {
		
		if (path1 == null || path1.length() == 0)
			return path2;
		
		StringBuilder sb = new StringBuilder();
		
		if ((path1 != null && path1.length() > 0 && path1.charAt(path1.length() -1) == '/') || (path2 != null && path2.length() > 0 && path2.charAt(0) == '/')) {
			sb.append(path1).append(path2);
		} else if (path2 != null) {
			sb.append(path1).append("/").append(path2);
		} else {
			sb.append(path1);
		}
		
		return sb.toString();
	}
	
	public static void createDirectory(File dir) {
		createDirectory(dir, true);
	}
	
	public static void createDirectory(File dir, boolean chmod) {
		
		File parent = dir.getParentFile();
		
		if (parent != null && parent.exists() == false)
			createDirectory(parent, chmod);
			
		if (dir.exists() == false) {
			dir.mkdir();
			
			if (chmod)
				changeFilePermission(dir, false);
		}
	}
	
	public static void createDirectory(String dirName) { 
		createDirectory(dirName, true);
	}
	
	/**
	 * 지정된 디렉토리를 생성한다. 해당 디렉토리 트리상의 디렉토리가 존재하지 않으면 모두 생성한다. (mkdirs)
	 * @param dirName 풀패스 디렉토리명
	 * @param chmod 생성후 permission을 변경할지 여부
	 */	
	public static void createDirectory(String dirName, boolean chmod) {
		File dir = new File(dirName);
		
		createDirectory(dir, chmod);
	}
	
	public static int read(InputStream in, OutputStream out, int readSize) throws IOException {
		
		byte[] buffer = new byte[8192];
		int tot = 0;
		
		while (tot < readSize) {
			
			int read = readSize - tot;
			
			if (read >= 8192)
				read = 8192;
			
			read = in.read(buffer, 0, read);
			
			if (read == -1)
				return read;
			
			if (read == 0) {
				break;
			}
			
			out.write(buffer, 0, read);
			
			tot += read;
		}
		
		return tot;
	}
	
	/**
	 * 버퍼의 전체 사이즈만큼 데이터를 읽으려고 시도한다. 읽은 데이터가 없을 경우(0) read 호출을 중단하고 끝에 도달한 경우(-1)에는 -1을 반환한다.
	 */
	public static int read(InputStream in, byte[] t) throws IOException {
		return read(in, t, 0, t.length);
	}
	
	/**
	 * 배열의 지정위치 부터 배열의 지정된 사이즈만큼 데이터를 읽으려고 시도한다. 읽은 데이터가 없을 경우(0) read 호출을 중단하고 끝에 도달한 경우(-1)에는 -1을 반환한다.
	 */	
	public static int read(InputStream in, byte[] t, int offset, int size) throws IOException {
		
		int tot = 0;
		
		while (tot < size) {
			
			int read = in.read(t, offset + tot, size - tot);
			
			if (read == -1)
				return read;
			
			if (read == 0) {
				break;
			}
			
			tot += read;
		}
		
		return tot;
	}
	
	public static void removeFile(File dir) {
		
		if (dir.exists() == false)
			return;
		
		if (dir.isDirectory()) {
			File[] temp = dir.listFiles();
			
			if (temp == null)
				return;
			
			for (int i=0; i<temp.length; i++) {
				removeFile(temp[i]);
			}
		}
		
		dir.delete();
	}
	
	/**
	 * 지정된 디렉토리 또는 파일을 삭제한다.
	 */
	public static void removeFile(String fileName) {
		removeFile(new File(fileName));
	}
	
	public static void removeFile(List<String> files) {
		
		for (int i=0; i<files.size(); i++) {
			removeFile(files.get(i));
		}
	}	
	
	public static void write(OutputStream out, InputStream in, int length) throws IOException {
		read(in, out, length);
	}
	
	public static void write(OutputStream out, byte[] b) throws IOException {
		out.write(b);
	}
	
	public static void write(OutputStream out, byte[] b, int offset, int length) throws IOException {
		out.write(b, offset, length);
	}
}
