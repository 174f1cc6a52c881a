/*
 * Loads the library's XML configuration into four settings objects: application display,
 * notification, updater and push server, all held by one TalrifenConfig. Each load overload passes
 * its source either to a SAX parser from the shared factory or to a hand-driven walk over an
 * Android XmlResourceParser. Both routes forward element starts and ends to a
 * TalrifenConfigHandler, which tracks the open section and copies recognized attributes into the
 * settings objects. Only attributes that are present and valid change a setting, and repeated
 * loads write into the same objects, so values accumulate rather than reset.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.notification.DefaultHandler;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenConfig {

	// 기본값
	public static final int	APPLICATION_STYLE_DEFAULT			= 0;
	// 기본값
	public static final int	APPLICATION_STYLE_BASIC				= 0;
	/**
	 * Starting style of ApplicationConfig and the value setStyle("old") selects; "default" and
	 * "basic" both map to 0 instead.
	 */
	public static final int	APPLICATION_STYLE_OLD				= 100;

	/**
	 * Theme codes produced by ApplicationConfig.setTheme(String); any text other than dark or
	 * light yields NONE.
	 */
	public static final int	APPLICATION_THEME_NONE				= 0;
	public static final int	APPLICATION_THEME_DARK				= 1;
	public static final int	APPLICATION_THEME_LIGHT				= 2;

	/**
	 * Position codes produced by ApplicationConfig.setDialogPosition(String); ApplicationConfig
	 * starts at CENTER.
	 */
	public static final int	APPLICATION_DIALOGPOSITION_TOP		= 0;			// Dialog 시작위치 상단
	public static final int	APPLICATION_DIALOGPOSITION_CENTER	= 1;			// Dialog 시작위치 중앙
	public static final int	APPLICATION_DIALOGPOSITION_BOTTOM	= 2;			//                 하단
	protected static final String	LOG_TAG							= "TalrifenConfig";
	
	/**
	 * Parses the XML at a path relative to the working directory through the SAX File route and
	 * prints the notification settings; any parse or I/O error propagates out of main.
	 */
	public static void main( String args[] ) throws ParserConfigurationException, SAXException, IOException {
		TalrifenConfig config = new TalrifenConfig();
		config.load(new File("./res/xml/talrifen_config.xml"));
		
		config.print(System.out);
	}
	
	/**
	 * Created once and reused: every SAX-based parse asks it for a new SAXParser, so the features
	 * set in the constructor apply to each load.
	 */
	private SAXParserFactory	parserFactory;
	/**
	 * These four objects are created once in the constructor and never replaced; the getters
	 * return the same instances, so the parse handlers and callers share one state.
	 */
	private ApplicationConfig	applicationConfig;
	private NotificationConfig	notificationConfig;	
	private UpdatorConfig		updatorConfig;
	private PushServerConfig pushServerConfig;

	
	public TalrifenConfig() {
		parserFactory			= SAXParserFactory.newInstance();
		// 외부 엔티티는 해석하지 않음
		try {
			// Both features sit in one try, so if the first call throws, the second is skipped; a
			// rejected feature is swallowed and the factory keeps its default for it.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// parser가 해당 feature를 지원하지 않는 경우
		}
		applicationConfig		= new ApplicationConfig();
		notificationConfig		= new NotificationConfig();
		updatorConfig			= new UpdatorConfig();
		pushServerConfig		= new PushServerConfig();
	}
	
	/**
	 * Starts false and is only set true when a notification tag carries enable equal to
	 * Constant.TRUE.
	 */
	public boolean enableNotification() {
		return this.notificationConfig.isEnable();
	}
	
	public ApplicationConfig getApplicationConfig() {
		return this.applicationConfig;
	}
	
	public NotificationConfig getNotificationConfig() {
		return this.notificationConfig;
	}
	
	/**
	 * NotificationConfig starts with a DefaultHandler, and the parser only replaces it with a
	 * successfully constructed instance.
	 */
	public TalrifenNotificationHandler getNotificationHandler() {
		return this.notificationConfig.getHandler();
	}
	
	public PushServerConfig getPushServerConfig() {
		return this.pushServerConfig;
	}
	
	public UpdatorConfig getUpdatorConfig() {
		return this.updatorConfig;
	}
	
	/**
	 * XML Resource parser를 이용하여 Config XML을 parsing하는 method
	 * 
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
		// Reading starts at the parser's current event, so a parser already advanced past the
		// config start tag never opens the config section and nothing is applied.
		parse(parser);
	}

	/**
	 * File 객체를 이용하여 Config XML을 parsing하는 method
	 * 
	 * @param file
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void load(File file) throws ParserConfigurationException, SAXException, IOException {
		parse(file);
	}

	/**
	 * InputStream 객체를 이용하여 Config XML을 parsing하는 method
	 * 
	 * @param in
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		parse(in);
	}

	/**
	 * 문자열을 이용하여 Config XML을 parsing하는 method
	 * 
	 * @param uri
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
		// The string is a system identifier URI handed to SAXParser.parse, not the XML text
		// itself.
		parse(uri);
	}

	/**
	 * InputSource 객체를 이용하여 Config XML을 parsing하는 method
	 * 
	 * @param source
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void load(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		parse(source);
	}

	/**
	 * XML resource parser를 이용하여 Config XML를 파싱하는 method
	 * 
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		// A fresh handler per call, so all section flags start cleared for this parse.
		TalrifenConfigHandler hdlr = new TalrifenConfigHandler(this);
		
		// The loop ends once END_DOCUMENT is current, so the END_DOCUMENT case in the switch is
		// not reached and endDocument runs once, after the loop.
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			switch (parser.getEventType()) {
			case XmlResourceParser.START_DOCUMENT:
				hdlr.startDocument();
				break;
			case XmlResourceParser.START_TAG:
				String nodeName = parser.getName();
				// Attributes are keyed by the names the parser reports, which startTag looks up
				// exactly; a repeated name keeps the last value.
				HashMap<String, String> attrs = new HashMap<String, String>();
				for (int idx = 0; idx < parser.getAttributeCount(); idx++)
					attrs.put(parser.getAttributeName(idx), parser.getAttributeValue(idx));
				
				hdlr.startTag(nodeName, attrs);
				break;
			// Text content is ignored; every setting comes from attributes.
			case XmlResourceParser.TEXT:
				break;
			case XmlResourceParser.END_TAG:
				hdlr.endTag(parser.getName());
				break;
			case XmlResourceParser.END_DOCUMENT:
				hdlr.endDocument();
				break;
			}
			// Advancing only at the end of each pass makes the first event handled the one that
			// was current when parse was called.
			parser.next();
		}
		
		hdlr.endDocument();
	}

	/**
	 * File 객체를 이용하여 Config XML을 파싱하는 method
	 * 
	 * @param file
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		// The adapter builds its own TalrifenConfigHandler, so nothing carries between loads
		// except the shared settings objects.
		parser.parse(file, new TalrifenConfigDefaultHandler(this));
	}

	/**
	 * InputStream 객체를 이용하여 Config XML을 파싱하는 method
	 * 
	 * @param in
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(in, new TalrifenConfigDefaultHandler(this));
	}

	/**
	 * String으로 이용하여 Config XML을 파싱하는 method
	 * 
	 * @param uri
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(uri, new TalrifenConfigDefaultHandler(this));
	}

	/**
	 * InputSource 이용하여 Config XML을 파싱하는 method
	 * 
	 * @param source
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(source, new TalrifenConfigDefaultHandler(this));
	}
	
	/**
	 * Writes only the notification settings; the three optional strings are printed only when set,
	 * and the handler line shows the class of whichever handler is current.
	 */
	protected void print(PrintStream out) {
		out.println("=== Talrifen Config");
		out.println("notification enable = " + notificationConfig.isEnable());
		if (notificationConfig.getProjectId() != null)
			out.println("notification project-id = \"" + notificationConfig.getProjectId() + "\"");
		if (notificationConfig.getProjectNumber() != null)
			out.println("notification project-number = \"" + notificationConfig.getProjectNumber() + "\"");
		if (notificationConfig.getApiKey() != null)
			out.println("notification api-key = \"" + notificationConfig.getApiKey() + "\"");
		out.println("notification handler = " + notificationConfig.getHandler().getClass().getName());
	}
	
	/**
	 * Adapts SAX callbacks to TalrifenConfigHandler. Qualified names are passed on, so a namespace
	 * prefix stays part of the tag and attribute names that get matched.
	 */
	protected class TalrifenConfigDefaultHandler extends DefaultHandler2 {
		private TalrifenConfig		config;
		private TalrifenConfigHandler	handler;

		public TalrifenConfigDefaultHandler(TalrifenConfig config) {
			this.config	= config;
			// One handler per adapter, and a new adapter per SAX parse, so flag state never leaks
			// between documents.
			this.handler	= new TalrifenConfigHandler(this.config);
		}
		
		@Override
		public void endDocument() throws SAXException {
			handler.endDocument();
		}
		
		@Override
		public void endElement( String uri, String localName, String qName) throws SAXException {
			handler.endTag(qName);
		}
		
		public TalrifenConfig getConfig() {
			return this.config;
		}
		
		@Override
		public void startDocument() throws SAXException {
			handler.startDocument();
		}

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
			// Qualified names serve both as keys and to look each value up again, so the map holds
			// the same pairs the Attributes object lists.
			Map<String, String> attrs = new HashMap<String, String>();
			String key;
			for (int idx = 0, cnt = attributes.getLength(); idx < cnt; idx++) {
				key = attributes.getQName(idx);
				attrs.put(key, attributes.getValue(key));
			}
			
			handler.startTag(qName, attrs);
		}

	}

	/**
	 * Applies attributes only while inside the config element; tags before it opens or after it
	 * closes are ignored. Each flag marks an open application, notification, updator or xpush
	 * server section, so a same-named tag while one is open is skipped, but a later one after it
	 * closes is applied over earlier values. Tag names match ignoring case; attribute names match
	 * exactly.
	 */
	protected class TalrifenConfigHandler {
		private TalrifenConfig	config;
		
		private boolean startedConfig;
		private boolean startedApplication;
		private boolean startedNotification;
		private boolean startedUpdator;
		private boolean startedPushServer;
	
		public TalrifenConfigHandler(TalrifenConfig config) {
			this.config = config;
		}
		
		public void endDocument() {
		}
		
		/**
		 * A matching end tag for an open section clears that flag and returns, so it can never
		 * close config; only an end tag that closes no section can clear startedConfig, and any
		 * other end tag changes nothing.
		 */
		public void endTag(String tagName) {
			if (startedConfig) {
				if (startedApplication && tagName.compareToIgnoreCase(Constant.APPLICATION) == 0) {
					startedApplication = false;
					return ;
				} else if (startedNotification && tagName.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
					startedNotification = false;
					return ;
				} else if (startedUpdator && tagName.compareToIgnoreCase(Constant.UPDATOR) == 0) {
					startedUpdator = false;
					return ;
				} else if (startedPushServer && tagName.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
					startedPushServer = false;
					return ;
				}
			}
			if (startedConfig && tagName.compareToIgnoreCase(Constant.CONFIG) == 0) {
				startedConfig = false;
			}
		}
		
		public TalrifenConfig getConfig() {
			return this.config;
		}
		
		/**
		 * Clears every flag; a new handler already starts with them false, so this matters only if
		 * the handler is reused.
		 */
		public void startDocument() {
			startedConfig		= false;
			startedApplication		= false;
			startedNotification		= false;
			startedUpdator = false;
			startedPushServer = false;
		}

		public void startTag(String tagName, Map<String, String> attrs) {
			if (startedConfig) {
				// Only present attributes change settings; quiet and fileLogging can only be
				// turned on here, since any value other than Constant.TRUE leaves them as they
				// were.
				if (!startedApplication && tagName.compareToIgnoreCase(Constant.APPLICATION) == 0) {
					startedApplication = true;
					String dialogPosition		= attrs.get(Constant.DIALOG_POSITION);
					String theme				= attrs.get(Constant.THEME_LOWERCASE);
					String style				= attrs.get(Constant.STYLE);
					String quiet				= attrs.get(Constant.QUIET);
					String fileLogging			= attrs.get(Constant.FILE_LOGGING);

					// Unknown text is ignored by setDialogPosition(String), e.g. "middle" leaves
					// the position at CENTER (1) unless an earlier load changed it.
					if (dialogPosition != null)
						config.getApplicationConfig().setDialogPosition(dialogPosition);
					// Unlike position and style, any theme text is applied, so unrecognized text
					// resets the theme to NONE.
					if (theme != null)
						config.getApplicationConfig().setTheme(theme);
					if (style != null)
						config.getApplicationConfig().setStyle(style);
					if (quiet != null && quiet.equalsIgnoreCase(Constant.TRUE))
						config.getApplicationConfig().setQuiet(true);
					if (fileLogging != null && fileLogging.equalsIgnoreCase(Constant.TRUE))
						config.getApplicationConfig().setFileLogging(true);
					
				} else if (!startedNotification && tagName.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
					startedNotification = true;
					String enable = attrs.get(Constant.ENABLE);
					String projectId = attrs.get(Constant.PROJECT_ID);
					String projectNumber = attrs.get(Constant.PROJECT_NUMBER);
					String apiKey = attrs.get(Constant.API_KEY);
					String handlerName = attrs.get(Constant.HANDLER);
					
					// Enable can only be switched on; enable="false" or a missing attribute leaves
					// the current value.
					if (enable != null && enable.equalsIgnoreCase(Constant.TRUE))
						config.getNotificationConfig().setEnable(true);
					if (projectId != null)
						config.getNotificationConfig().setProjectId(projectId);
					if (projectNumber != null)
						config.getNotificationConfig().setProjectNumber(projectNumber);
					if (apiKey != null)
						config.getNotificationConfig().setApiKey(apiKey);
					if (handlerName != null) {
						try {
							// The handler class is resolved through TalrifenResourceManager's class
							// loader and must have a public no-argument constructor. If loading or
							// construction fails, the trace is printed and the current handler is
							// kept, which is DefaultHandler unless another was set earlier.
							Class<?> cls = TalrifenResourceManager.class.getClassLoader().loadClass(handlerName);
							if (cls != null) {
								try {
									Constructor<?> constructor = cls.getConstructor();
									// The new instance is cast to TalrifenNotificationHandler; a
									// class that does not implement it throws ClassCastException,
									// which none of these catches handle, so it leaves startTag.
									config.getNotificationConfig().setHandler((TalrifenNotificationHandler)constructor.newInstance());
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							
							// A missing class is also logged under LOG_TAG; the construction
							// failures above only print their trace.
							Log.e(LOG_TAG, "NotificationHandler class not found", e);
						}						
					}
				} else if (!startedUpdator && tagName.compareToIgnoreCase(Constant.UPDATOR) == 0) {
					startedUpdator = true;
					String force = attrs.get(Constant.FORCE);
					String cancelable = attrs.get(Constant.CANCELABLE);
					String restart = attrs.get(Constant.RESTART);
					String quiet= attrs.get(Constant.QUIET);
					String errormsg= attrs.get(Constant.ERRORMSG);					
					
					// 기본값 force=false cancelable=true restart=false quiet=false errormsg=false
					if(force != null && force.equalsIgnoreCase(Constant.TRUE))
						config.getUpdatorConfig().setForce(true);
					// Cancelable starts true, so only the opposite word matters: a value equal to
					// Constant.FALSE turns it off and any other value keeps it.
					if(cancelable != null && cancelable.equalsIgnoreCase(Constant.FALSE))
						config.getUpdatorConfig().setCancelable(false);
					if(restart != null && restart.equalsIgnoreCase(Constant.TRUE))
						config.getUpdatorConfig().setRestart(true);
					if(quiet != null && quiet.equalsIgnoreCase(Constant.TRUE))
						config.getUpdatorConfig().setQuiet(true);
					if(errormsg != null && errormsg.equalsIgnoreCase(Constant.TRUE))
						config.getUpdatorConfig().setErrormsg(true);					
				} 
				// xpush tag
				else if (!startedPushServer && tagName.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
					startedPushServer = true;
					
					String host = attrs.get(Constant.HOST);
					String port = attrs.get(Constant.PORT);
					String timeout = attrs.get(Constant.TIMEOUT);
					String requestMissingMessage = attrs.get(Constant.REQUEST_MISSING_MESSAGE);
					if (host != null) {
						config.getPushServerConfig().setHost(host);
					}
					if (port != null) {
						try {
							// Integer.parseInt accepts an optional sign and decimal digits only:
							// "8080" stores 8080, while "80a" or "" throws, the trace is printed
							// and the port keeps its previous value (-1 at start). No range check
							// is made, so "0" or "70000" is stored as given.
							config.getPushServerConfig().setPort(Integer.parseInt(port));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if (timeout != null) {
						try {
							// Same parsing rules as the port; a bad value leaves the timeout at
							// its previous value, 30 at start.
							config.getPushServerConfig().setTimeout(Integer.parseInt(timeout));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// Starts true and can only be turned off here, by a value equal to
					// Constant.FALSE.
					if (requestMissingMessage != null && requestMissingMessage.equalsIgnoreCase(Constant.FALSE)) {
						config.getPushServerConfig().setRequestMissingMessage(false);
					}
				}
				// Every tag inside config returns here whether or not it was recognized, so
				// unknown tags and a nested config tag have no effect.
				return ;
			}
			// Config opens only while no config is open; until then every other tag is ignored.
			if (!startedConfig && tagName.compareToIgnoreCase(Constant.CONFIG) == 0) {
				startedConfig = true;
			}
		}
		
	}
	
	/**
	 * Display settings stored as the int codes declared on TalrifenConfig; the String setters
	 * translate attribute text into those codes.
	 */
	public class ApplicationConfig {
		protected int		dialogPosition;			
		protected int		theme;
		protected boolean 	quiet;
		protected int		style;					// 테마 스타일
		protected boolean 	filelogging;

		public ApplicationConfig() {
			// Starting values: position CENTER (1), theme NONE (0), style OLD (100), quiet and
			// file logging off.
			dialogPosition 	= APPLICATION_DIALOGPOSITION_CENTER;
			theme 			= APPLICATION_THEME_NONE;
			style 			= APPLICATION_STYLE_OLD;
			quiet 			= false;
			filelogging 	= false;
		}
		
		/**
		 * Dialog 시작위치 반환
		 * 
		 * @return Dialog 시작위치
		 */
		public int getDialogPosition() {
			return this.dialogPosition;
		}
		
		/**
		 * 테마 스타일 반환
		 * 
		 * @return 테마 스타일
		 */
		public int getStyle() {
			return this.style;
		}
		
		/**
		 * 테마 반환
		 * 
		 * @return Dark/Light 테마
		 */
		public int getTheme() {
			return this.theme;
		}
		
		/**
		 * 파일 기록여부 반환
		 * 
		 * @return
		 */
		public boolean isFileLogging() {
			return this.filelogging;
		}
		
		/**
		 * 설정 quiet 여부 반환
		 * 
		 * @return
		 */
		public boolean isQuiet() {
			return this.quiet;
		}
		
		/**
		 * Dialog 시작위치
		 * Top:0, Center:1, Bottom:2.
		 * 
		 * @param dialogPosition
		 */
		public void setDialogPosition(int dialogPosition) {
			// Stores any int without checking it against the three position constants.
			this.dialogPosition = dialogPosition;
		}
		
		/**
		 * dialog position 설정
		 * 
		 * @param value
		 */
		public void setDialogPosition(String value) {
			// Null is ignored and matching is case-insensitive, e.g. "BOTTOM" gives 2; any other
			// text leaves the position unchanged.
			if (value == null)
				return ;
				
			if (value.equalsIgnoreCase("top"))
				setDialogPosition(APPLICATION_DIALOGPOSITION_TOP);
			else if (value.equalsIgnoreCase("center"))
				setDialogPosition(APPLICATION_DIALOGPOSITION_CENTER);
			else if (value.equalsIgnoreCase("bottom"))
				setDialogPosition(APPLICATION_DIALOGPOSITION_BOTTOM);
		}

		/**
		 * 파일 기록 여부 설정
		 * 
		 * @param filelogging
		 */
		public void setFileLogging(boolean filelogging) {
			this.filelogging = filelogging;
		}
		
		/**
		 * 설정 quiet 설정
		 * 
		 * @param quiet
		 */
		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}
		
		/**
		 * Style 설정
		 */
		public void setStyle(int style) {
			// Stores any int; only setStyle(String) limits values to the named styles.
			this.style = style;
		}
		
		/**
		 * Style 설정
		 */
		public void setStyle( String value ) {
			if (value == null)
				return ;
				
			// Both words give 0 because APPLICATION_STYLE_DEFAULT and APPLICATION_STYLE_BASIC
			// share that value; unknown text leaves the style unchanged.
			if(value.equalsIgnoreCase("default") || value.equalsIgnoreCase("basic")) 
				setStyle(APPLICATION_STYLE_DEFAULT);
			else if(value.equalsIgnoreCase("old"))
				setStyle(APPLICATION_STYLE_OLD);
		}
	
		/**
		 * Theme 설정
		 */
		public void setTheme(int theme) {
			this.theme = theme;
		}
		
		/**
		 * Theme 설정
		 */
		public void setTheme( String value ) {
			if (value == null)
				return ;
			// Case-insensitive: "Dark" gives 1, "light" 2, and any other text such as "blue" gives
			// 0 (NONE), replacing whatever theme was set before.
			setTheme(value.equalsIgnoreCase("dark") ? APPLICATION_THEME_DARK : value.equalsIgnoreCase("light") ? APPLICATION_THEME_LIGHT : APPLICATION_THEME_NONE);
		}
	}

	/**
	 * Holds the enable flag, the current handler and three strings that start null and are printed
	 * only once set.
	 */
	public class NotificationConfig {
		@Deprecated
		protected String projectId;
		@Deprecated
		protected String projectNumber;
		@Deprecated
		protected String apiKey;

		protected boolean enable;
		protected TalrifenNotificationHandler handler;

		public NotificationConfig() {
			enable 	= false;
			// Starting with a DefaultHandler means getHandler returns an instance before any load
			// and after a failed handler load.
			handler = new DefaultHandler();
		}

		public String getApiKey() {
			return apiKey;
		}

		public TalrifenNotificationHandler getHandler() {
			return handler;
		}
		public String getProjectId() {
			return this.projectId;
		}

		public String getProjectNumber() {
			return projectNumber;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}
		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		/**
		 * Stores the reference as given; the parser only passes instances it has just constructed.
		 */
		public void setHandler(TalrifenNotificationHandler hdlr) {
			this.handler = hdlr;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public void setProjectNumber(String projectNumber) {
			this.projectNumber = projectNumber;
		}
	}
	
/*
<updator force='' cancelable='' restart='' quiet='' errormsg='' />
*/	
	public class UpdatorConfig {
		protected boolean 	force;			// 업데이트 필수여부		, 기본값 0 (선택)
		protected boolean 	cancelable;		// 업데이트 취소여부		, 기본값 1
		protected boolean 	restart;		// 업데이트 후 재시작		, 기본값 0
		protected boolean 	quiet;			// 업데이트 진행 메세지 Out, 기본값 0
		protected boolean 	errormsg;		// 에러메세지 전송여부		, 기본값 0 
		
		/**
		 * Only cancelable starts true, and startTag can only move each flag away from its starting
		 * value, never back.
		 */
		public UpdatorConfig() {
			force			= false;
			cancelable 		= true;			
			restart			= false;
			quiet			= false;
			errormsg		= false;
		}

		/**
		 * 업데이트 취소여부 반환
		 * 
		 * @return
		 */
		public boolean isCancelable() {
			return cancelable;
		}
		
		/**
		 * 업데이트 에러메세지 전송여부 반환
		 * 
		 * @return
		 */
		public boolean isErrormsg() {
			return errormsg;
		}		
		
		/**
		 * 업데이트 필수여부 반환
		 * 
		 * @return
		 */
		public boolean isForce() {
			return force;
		}

		public boolean isQuiet() {
			return quiet;
		}

		/**
		 * 업데이트 후 재시작 여부 반환
		 * 
		 * @return
		 */
		public boolean isRestart() {
			return restart;
		}

		/**
		 * 업데이트 취소를 설정
		 * 
		 * @param cancelable
		 */
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		
		/**
		 * 업데이트 에러메세지 전송여부를 설정
		 * 
		 * @param errormsg
		 */		
		public void setErrormsg(boolean errormsg) {
			this.errormsg = errormsg;
		}		
		
		/**
		 * 업데이트 필수여부를 설정
		 * 
		 * @param force
		 */
		public void setForce(boolean force) {
			this.force = force;
		}

		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}

		/**
		 * 업데이트 후 재시작 설정
		 * 
		 * @param restart
		 */
		public void setRestart(boolean restart) {
			this.restart = restart;
		}
	}
	
	public class PushServerConfig {
		protected String host;
		protected int port;
		protected int timeout;
		protected boolean requestMissingMessage;				
		
		/**
		 * Host and port stay null and -1 until an xpush server tag supplies them; timeout starts
		 * at 30 and requestMissingMessage true.
		 */
		public PushServerConfig() {
			host					= null;
			port					= -1;
			timeout					= 30;
			requestMissingMessage	= true;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public int getTimeout() {
			return timeout;
		}

		public boolean isRequestMissingMessage() {
			return requestMissingMessage;
		}

		public void setHost(String host) {
			this.host = host;
		}

		/**
		 * Stores the value without range checks; the parser passes whatever Integer.parseInt
		 * returned.
		 */
		public void setPort(int port) {
			this.port = port;
		}

		public void setRequestMissingMessage(boolean requestMissingMessage) {
			this.requestMissingMessage = requestMissingMessage;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
	}
}
