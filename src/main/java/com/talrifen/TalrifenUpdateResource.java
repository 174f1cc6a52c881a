/*
 * Describes one downloadable file in the update tree, attached either to an OS node or to a device
 * node and added to that parent's list by newInstance. Setting the type and file derives flags:
 * type decides engine, theme, image or type-resource, and the file extension decides whether it is
 * an archive. getURL resolves a download address from the OS, the item, or the resource manager's
 * contents URL, and writeTo emits a Resource XML element.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

public class TalrifenUpdateResource {
	private String type;
	private String file;
	private String targetPath;
	private String version;
	/**
	 * Flags start false; setType and setFile only ever switch them on, never back off.
	 */
	private boolean failpass = false;
	private boolean archived = false;
	private boolean theme = false;
	private boolean engine = false;
	private boolean image = false;
	private boolean font = false;
	private boolean type_resource = false;
	
	private TalrifenUpdateOS updateOS;
	private TalrifenUpdateDevice updateDevice;
	private TalrifenUpdateItem updateItem;
	
	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateDevice updateDevice) {
		this.updateDevice = updateDevice;
		setType(type);
		setFile(file);
	}

	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateOS updateOS) {
		this.updateOS = updateOS;
		setType(type);
		setFile(file);
	}
	
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateDevice updateDevice) {
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateDevice);
		updateDevice.getUpdateResources().add(updateResource);
		return updateResource;
	}
	
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateOS updateOS) {
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateOS);
		updateOS.getUpdateResources().add(updateResource);
		return updateResource;
	}
	
	public String getFile() {
		return file;
	}

	/**
	 * Returns the part before the first dot, e.g. "core.v2.zip" gives "core"; the file name must
	 * contain a dot for substring to succeed.
	 */
	public String getFilename() {
		return file.substring(0, file.indexOf("."));
	}
	
	public String getTargetPath() {
		return targetPath;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Precedence is OS URL, then item URL, then the contents URL, an empty string counting as
	 * unset; the file is then appended via TalrifenUtils.completePath. A result that differs from
	 * the contents URL and starts with '.' is treated as relative and prefixed with the contents
	 * URL, e.g. an OS URL "./res" with file "a.zip" becomes the contents URL joined with the
	 * completed "./res" path.
	 */
	public String getURL() {
		
		// Returns null when the owning item has no type definition, before any URL is built.
		if(getUpdateItem().getTypeDefinition() == null) {
			return null;
		}
		
		String application = TalrifenResourceManager.getInstance().getContentsURL();
		String url = new String(); 

		url = updateOS.getURL();
		if(url == null || url.length() <= 0) {
			url = updateItem.getURL();
		}
		
		// URL 설정 정보가 없는 경우 설정
		if(url == null || url.length() <= 0) {
			url = application;
		}
		
		// 파일명을 URL 뒤에 붙인다
		if(file != null) {
			url = TalrifenUtils.completePath(url, file);
		}
		
		if( !url.equals(application) ) {
			// 상대경로 설정
			if( url.charAt(0) == '.' ) {
				url = TalrifenUtils.completePath(application, url);
			}			
		}
		
		return url;
	}
	
	public TalrifenUpdateDevice getUpdateDevice() {
		return updateDevice;
	}
	
	/**
	 * Re-reads the item from the OS on every call and caches it in the field, which getURL then
	 * uses.
	 */
	public TalrifenUpdateItem getUpdateItem() {
		updateItem = updateOS.getUpdateItem();
		
		if(updateItem == null) {
			return null;
		}
		
		return updateItem;
	}
	
	public TalrifenUpdateOS getUpdateOS() {
		return updateOS;
	}
	
	public String getVersion() {
		return version;
	}	
	
	public boolean isArchived() {
		return archived;
	}
	
	public boolean isEngine() {
		return engine;
	}
	
	public boolean isFailpass() {
		return failpass;
	}
	
	public boolean isFont() {
		return font;
	}
	
	public boolean isImage() {
		return image;
	}
	
	public boolean isTheme() {
		return theme;
	}
	
	public boolean isTypeResource() {
		return type_resource;
	}	
	
	protected void print(String indent, PrintStream printWriter) {
		printWriter.println(indent + "--- TalrifenUpdateResource");
		printWriter.println(indent + "type = \"" + this.getType() + "\"");
		printWriter.println(indent + "filename = \"" + this.getFile() + "\"");
		printWriter.println(indent + "failpass = " + this.isFailpass());
		printWriter.println(indent + "archived = " + this.isArchived());
		printWriter.println(indent + "theme = " + this.isTheme());
		printWriter.println(indent + "engine = " + this.isEngine());
		printWriter.println(indent + "image = " + this.isImage());
		
		String targetPath = getTargetPath();
		if(targetPath != null) {
			printWriter.println(indent + "targetPath = \"" + targetPath + "\"");
		}
		
		String version = getVersion();
		if(version != null) {
			printWriter.println(indent + "version = \"" + version + "\"");
		}		
		printWriter.println(indent + "URL = \"" + getURL() + "\"");
	}
		
	public void setFailpass(boolean failpass) {
		this.failpass = failpass;
	}
	
	/**
	 * The extension is the text after the last dot, ignored when the dot is at index 0 or absent;
	 * e.g. "pack.v2.ZIP" yields "ZIP" and sets archived, while ".zip" or "readme" leave it
	 * unchanged.
	 */
	public void setFile(String file) {
		this.file = file;
		int extIdx = this.file.lastIndexOf(".");

		String ext = null;
		if (extIdx > 0) {
            ext = this.file.substring(extIdx + 1);
        }

        if (ext == null) return;

        if (ext.equalsIgnoreCase("jar") || ext.equalsIgnoreCase("zip")
                || ext.equalsIgnoreCase("xzip")  || ext.equalsIgnoreCase("apk") ) {
            this.archived = true;
        }
	}
	
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	
	/**
	 * Comparison is case-insensitive and the first matching constant wins, so at most one flag is
	 * switched on per call.
	 */
	public void setType( String type) {
		this.type = type;
		if(type.compareToIgnoreCase(Constant.ENGINE) == 0)	{
			this.engine = true;
		}
		else if(this.type.compareToIgnoreCase(Constant.THEME) == 0) {
			this.theme = true;
		}		
		else if(this.type.compareToIgnoreCase(Constant.IMAGE) == 0) {
			this.image = true;
		}
		else if(this.type.compareToIgnoreCase(Constant.TYPE_RESOURCE) == 0) {
			this.type_resource = true;
		}			
	}
	
	public void setVersion(String version) {
		this.version = version;
	}	
	
	/**
	 * Emitted as a self-closing element at five tabs; failpass is always written explicitly as
	 * "true" or "false".
	 */
	protected void writeTo(OutputStreamWriter osw) throws IOException {
		osw.write("\t\t\t\t\t<Resource type=\"" + this.getType() + "\"");
		
		String file = getFile();
		if(file != null) {
			osw.write(" file=\"" + file + "\"");
		}

		String targetPath = getTargetPath();
		if(targetPath != null) {
			osw.write(" targetpath=\"" + targetPath + "\"");
		}
		
		String version = getVersion();
		if(version != null) {
			osw.write(" version=\"" + version + "\"");
		}		
		
		if(isFailpass()) {
			osw.write(" failpass=\"true\"");
		}
		else {
			osw.write(" failpass=\"false\"");
		}
		osw.write("/>\n");
	}	
}
