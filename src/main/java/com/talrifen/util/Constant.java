package com.talrifen.util;

/**
 * Names shared by the framework's readers and writers: bootstrap JSON keys, the installed-version
 * record (ArchiveInfo.xml), the resource index, res/xml/talrifen_config.xml, res/xml/errordefine.xml,
 * res/xml/plugins.xml and the file names kept in the application path.
 */
public final class Constant {

	private Constant() {
	}

	// Bootstrap JSON keys and ArchiveInfo.xml attributes
	public static final String UPDATEURL = "updateurl";
	public static final String URL = "url";
	public static final String TIMEOUT = "timeout";
	public static final String RETRY = "retry";
	public static final String AUTOUPDATE = "autoupdate";
	public static final String UPDATETYPE = "updatetype";
	public static final String ENGINEURL = "engineurl";
	public static final String ENGINESETUPKEY = "enginesetupkey";
	public static final String ENGINEVERSION = "engineversion";
	public static final String RESOURCES = "resources";
	public static final String TYPE = "type";
	public static final String FILE = "file";
	public static final String TARGETPATH = "targetpath";
	public static final String VERSION = "version";
	public static final String FAILPASS = "failpass";
	public static final String SYSTEMTYPE = "systemtype";

	// ArchiveInfo.xml elements
	public static final String TYPEDEFINITION = "TypeDefinition";
	public static final String UPDATE = "Update";
	public static final String ITEM = "Item";
	public static final String OS = "Os";
	public static final String RESOURCE = "Resource";

	// System and OS types
	public static final String TALRIFEN_HYBRIDAPP = "TalrifenHybridApp";
	public static final String COMMON = "common";

	// Resource types
	public static final String ENGINE = "Engine";
	public static final String THEME = "Theme";
	public static final String IMAGE = "Image";
	public static final String TYPE_RESOURCE = "Resource";

	// Resource index
	public static final String APP_FILES = "app-files";
	public static final String THEME_FILES = "theme-files";
	public static final String ARCHIVE_FILENAME = "archive-filename";
	public static final String PATH = "path";
	public static final String XFDL = "xfdl";
	public static final String XADL = "xadl";
	public static final String SIZE = "size";

	// Paths and file names
	public static final String THEME_RESOURCE = "_resource_/_theme_/";
	public static final String FONT_RESOURCE = "_resource_/_font_/";
	public static final String INCLUDE_LIST_FILE = "includelist.txt";
	public static final String RESOURCE_INFO_FILE = "ResourceInfo.xml";
	public static final String ARCHIVEFILES_JAVASCTIPT_FILE = "archivefiles.js";
	public static final String BOOTSTRAP_FILENAME = "bootstrap.json";
	public static final String BOOTSTRAP_TEMPORARY_FILENAME = "bootstrap.json.tmp";
	public static final String BOOTSTRAP_ANDROID_FILENAME = "start_android.json";
	public static final String ASSETS_ARCHIVE_DIRNAME = "archive";
	public static final String LOCAL_PATH_MARK = "__LOCAL_PATH__";

	// talrifen_config.xml
	public static final String CONFIG = "config";
	public static final String APPLICATION = "application";
	public static final String NOTIFICATION = "notification";
	public static final String UPDATOR = "updator";
	public static final String XPUSH_SERVER = "xpush";
	public static final String DIALOG_POSITION = "dialog-position";
	public static final String THEME_LOWERCASE = "theme";
	public static final String STYLE = "style";
	public static final String QUIET = "quiet";
	public static final String FILE_LOGGING = "file-logging";
	public static final String ENABLE = "enable";
	public static final String PROJECT_ID = "project-id";
	public static final String PROJECT_NUMBER = "project-number";
	public static final String API_KEY = "api-key";
	public static final String HANDLER = "handler";
	public static final String FORCE = "force";
	public static final String CANCELABLE = "cancelable";
	public static final String RESTART = "restart";
	public static final String ERRORMSG = "errormsg";
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String REQUEST_MISSING_MESSAGE = "request-missing-message";
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	// errordefine.xml
	public static final String ERRORDEFINE = "ErrorDefine";
	public static final String INFO = "Info";
	public static final String CATEGORY = "Category";
	public static final String DATA = "Data";
	public static final String LANGUAGE = "Language";
	public static final String ERRORS = "Errors";
	public static final String ERROR = "Error";
	public static final String WARNINGS = "Warnings";
	public static final String WARNING = "Warning";
	public static final String ID = "id";
	public static final String MSG = "msg";
	public static final String HYBRID = "hybrid";
	public static final String ERRORSTART = "errorstart";
	public static final String ERROREND = "errorend";
	public static final String WARNINGSTART = "warningstart";
	public static final String WARNINGEND = "warningend";

	// plugins.xml
	public static final String PLUGIN_CONFIG = "pluginConfig";
	public static final String PLUGIN = "plugin";
	public static final String NAME = "name";
	public static final String CLASS = "class";
	public static final String VIEW = "view";
}
