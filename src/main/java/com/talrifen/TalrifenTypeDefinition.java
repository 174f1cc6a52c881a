package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * BootStrap 파일(xxx.json)을 파싱후 결과를 저장한다.
 */

public class TalrifenTypeDefinition {
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	private TalrifenUpdateItem updateItem;
	
	/**
	 * Runs the JSON path on an inline sample bootstrap and prints the resulting update item.
	 */
	public static void main (String[] args) throws ParserConfigurationException, SAXException, IOException, JSONException {
		TalrifenTypeDefinition def = new TalrifenTypeDefinition();		
		
		String str = "";
		str += "{";
		str += "    \"version\": \"14.0.0.1\",";
	    str += "    \"runtime\": {";
	    str += "        \"resource\" : {";
	    str += "              \"Android\" : {";
	    str += "                \"retry\" : \"3\",";
	    str += "                \"timeout\" : \"30\",";
	    str += "                \"updateurl\" : \"./update/Android/\",";
	    str += "                \"all\" : {";
	    str += "                  \"updateurl\" : \"./update/Android/all_os/\",";
	    str += "                  \"default\" : {";
	    str += "                    \"updateurl\" : \"./update/Android/all_os/default_device/\",";
	    str += "                    \"resources\" :";
	    str += "                    [{\"type\" : \"Engine\",\"file\" : \"talrifen17lib.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"},";
	    str += "                     {\"type\" : \"File\",\"file\" : \"Run.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"}]";
	    str += "                  }";
	    str += "               }";
	    str += "            }";
	    str += "        }";
	    str += "    }";
		str += "}";	            		
		
        def.fromBootstrap(str);
        
        def.print(System.out);
	}
	
	/**
	 * BootStrap 파일(xxx.json)을 파싱후 default device node의 정보를 저장한다.
	 * @param File bootStrapFile : /common/common.json
	 * @throws JSONException
	 * @throws IOException
	 */
	public void fromBootstrap(File bootStrapFile) throws JSONException, IOException {
		InputStream in = new FileInputStream(bootStrapFile);
		try {
			fromBootstrap(in);
		}
		finally {
			in.close();
		}
	}
	/**
	 * BootStrap 파일(xxx.json)을 파싱후 default device node의 정보를 저장한다.
	 * @param InputStream stream : InputStream file
	 * @throws JSONException
	 * @throws IOException
	 */
	public void fromBootstrap(InputStream stream) throws JSONException, IOException {
		// Reads the whole stream into memory in 8192-byte chunks and decodes it as UTF-8 once, so
		// multi-byte characters split across chunk boundaries are not broken.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len = 0;
        while ((len = stream.read(buf)) != -1) {
        	out.write(buf, 0, len);
        }
        String str = new String(out.toByteArray(), "utf-8");
		fromBootstrap(str);
	}
	/**
	 * BootStrap 파일(xxx.json)을 파싱후 default device node의 정보를 저장한다.
	 * @param String json : String file
	 */
	public void fromBootstrap(String json) throws JSONException {
		int i = 0;
        
        // A leading UTF-8 byte order mark survives decoding as U+FEFF and would make JSONTokener
        // fail on the first character, so it is dropped before tokenizing.
        if (json.startsWith("\uFEFF")) {
            i = 1;
            json = json.substring(i);
        }
		
		JSONTokener tokener = new JSONTokener(json);
        // The top-level value is cast to JSONObject, so a bootstrap whose root is an array or a
        // plain value throws ClassCastException rather than returning.
        JSONObject root = (JSONObject)tokener.nextValue();

        if(root == null) {
        	return;
        }
        
        // runtime and resource use getJSONObject, which throws JSONException when the key is
        // missing or not an object.
        JSONObject runtime = root.getJSONObject("runtime");
        if (runtime == null) {
        	return;
        }
        
        JSONObject resource = runtime.getJSONObject("resource");
        if (resource == null) {
        	return;
        }
        
        fromJSONObject(resource);

        // the deploy node is optional
        JSONObject deploy = runtime.optJSONObject("deploy");
        if (deploy == null) {
        	return;
        }
        // The deploy node is only read when the item from the resource pass has updatetype "local"
        // (exact, case-sensitive match); otherwise it is parsed but ignored.
        if (getUpdateItem() != null && getUpdateItem().getUpdatetype() != null
        		&& getUpdateItem().getUpdatetype().equals("local")) {
        	fromJSONObject2(deploy);
        }
	}
	/**
	 * BootStrap 파일(xxx.json)을 파싱후 default device node의 정보를 저장한다.
	 * @param URL url : /common/common.json
	 * @throws JSONException
	 * @throws IOException
	 */
	public void fromBootstrap(URL url) throws JSONException, IOException {
		// Uses a 30 second timeout, which applies only to http and https URLs.
		fromBootstrap(url, 30);
	}

	/**
	 * BootStrap 파일(xxx.json)을 파싱후 default device node의 정보를 저장한다.
	 * @param URL url : /common/common.json
	 * @param timeout : Timeout (초)
	 * @throws JSONException
	 * @throws IOException
	 */
	public void fromBootstrap(URL url, int timeout) throws JSONException, IOException {
		String protocol = url.getProtocol();
		// Protocol matching is case-insensitive; only http and https get connect and read
		// timeouts, while file, jar and other schemes go through openStream with the platform
		// defaults.
		if(protocol.toLowerCase().equals("http") == true || protocol.toLowerCase().equals("https") == true) 
		{
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			
			// The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes 30000
			// ms for both connecting and reading.
			con.setConnectTimeout(timeout * 1000);
			con.setReadTimeout(timeout * 1000);
			
			try {
				con.connect();
				InputStream in = con.getInputStream();
				try {
					fromBootstrap(in);
				}
				finally {
					in.close();
				}
			}
			finally {
				con.disconnect();
			}
		}
		else {
			InputStream in = url.openStream();
			try {
				fromBootstrap(in);
			}
			finally {
				in.close();
			}
		}
	}

	/**
	 * JSON 포멧으로 작성되어진 UPDATE 정의 정보(resource node)를 읽어 그 결과를 파싱하여 메모리에 저장한다.	 
	 * @throws JSONException
	 */
	protected void fromJSONObject(JSONObject parent) throws JSONException {		
		// Reads the resource node: one TalrifenUpdateItem per matching system type, one
		// TalrifenUpdateOS per non-reserved child key, and one TalrifenUpdateResource per entry of
		// its resources array.
		Iterator<String> keys = parent.keys();
				
		while (keys.hasNext()) {				
			String key = keys.next();
			if(key == null) {
				continue;
			}
			// Only entries whose key equals TALRIFEN_HYBRIDAPP or "Android", ignoring case, are
			// used; other system types are skipped.
			if(key.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) != 0 && key.compareToIgnoreCase("Android") != 0) {				
				continue;
			}

			JSONObject item = parent.getJSONObject(key);
			if(item == null) {
				continue;
			}
			
			String url = (item.has(Constant.UPDATEURL) ? item.getString(Constant.UPDATEURL) : null);
			String timeout = (item.has(Constant.TIMEOUT) ? item.getString(Constant.TIMEOUT) : null);
			String retry = (item.has(Constant.RETRY) ? item.getString(Constant.RETRY) : null);
			String autoupdate = (item.has(Constant.AUTOUPDATE) ? item.getString(Constant.AUTOUPDATE) : null);
			String updatetype = (item.has(Constant.UPDATETYPE) ? item.getString(Constant.UPDATETYPE) : null);
			
			TalrifenUpdateItem updateItem = TalrifenUpdateItem.newInstance(this);
			
			updateItem.setSystemType(key);
			if(url != null) {
				updateItem.setURL(url);
			}
			
			// An empty autoupdate string leaves the item's default in place, as do empty timeout
			// and retry strings.
			if (autoupdate != null && autoupdate.length() > 0) {
				updateItem.setAutoupdate(autoupdate);
			}
			
			if(timeout != null && timeout.length() > 0) {
				try {
					updateItem.setTimeout(Integer.parseInt(timeout));
				}
				catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			if(retry != null && retry.length() > 0) {
				try {
					updateItem.setRetry(Integer.parseInt(retry));
				}
				catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			if(updatetype != null) {
				updateItem.setUpdatetype(updatetype);
			}
			
			Iterator<String> osKeys = item.keys();
			while (osKeys.hasNext()) {
				String osKey = osKeys.next();
				// Every key not in this reserved list is treated as an OS node; it must hold an
				// object with a resources array, or getJSONObject/getJSONArray throws
				// JSONException.
				if(osKey.equalsIgnoreCase(Constant.UPDATEURL) ||
				    osKey.equalsIgnoreCase(Constant.TIMEOUT) ||
				    osKey.equalsIgnoreCase(Constant.RETRY) ||
				    osKey.equalsIgnoreCase(Constant.AUTOUPDATE) ||
				    osKey.equalsIgnoreCase(Constant.ENGINEURL) ||
				    osKey.equalsIgnoreCase(Constant.ENGINESETUPKEY) ||
				    osKey.equalsIgnoreCase(Constant.ENGINEVERSION) ||
				    osKey.equalsIgnoreCase(Constant.UPDATETYPE)) {
					continue;
				}
				
				JSONObject osItem = item.getJSONObject(osKey);
				if(osItem == null) {
					continue;
				}
				
				String osUrl = (osItem.has(Constant.UPDATEURL) ? osItem.getString(Constant.UPDATEURL) : null);
				String osTimeout = (osItem.has(Constant.TIMEOUT) ? osItem.getString(Constant.TIMEOUT) : null);
				String osRetry = (osItem.has(Constant.RETRY) ? osItem.getString(Constant.RETRY) : null);
				
				// OS 단위 값이 있으면 상위 값을 대체한다.
				if(osTimeout == null) {
					osTimeout = timeout;
				}
				if(osRetry == null) {
					osRetry = retry;
				}

				TalrifenUpdateOS os = TalrifenUpdateOS.newInstance(osKey, updateItem);				
				if(osUrl != null) {
					os.setURL(osUrl);
				}
				
				// Unlike the item level, these parses are not caught, so a non-numeric timeout or
				// retry under an OS node throws NumberFormatException out of fromBootstrap.
				if(osTimeout != null) {
					os.setTimeout(Integer.parseInt(osTimeout));
				}
				if(osRetry != null) {
					os.setRetry(Integer.parseInt(osRetry));
				}

				JSONArray resources = osItem.getJSONArray(Constant.RESOURCES);
				for (int i = 0; i < resources.length(); i++) {
					JSONObject resourceItem = resources.getJSONObject(i);
					if(resourceItem == null) {
						continue;
					}
					// type and file are required; getString throws JSONException when either is
					// missing, so the null test here only covers values that are present.
					String type = resourceItem.getString(Constant.TYPE);
					String file = resourceItem.getString(Constant.FILE);
					if(type == null || file == null) {
						continue;
					}

					String targetpath = (resourceItem.has(Constant.TARGETPATH) ? resourceItem.getString(Constant.TARGETPATH) : null);
					String version = (resourceItem.has(Constant.VERSION) ? resourceItem.getString(Constant.VERSION) : null);
					String failpass = (resourceItem.has(Constant.FAILPASS) ? resourceItem.getString(Constant.FAILPASS) : null);
				
					TalrifenUpdateResource updateResource = TalrifenUpdateResource.newInstance(type, file, os);					
					if(targetpath != null) {
						updateResource.setTargetPath(targetpath);						
					}
					if(version != null) {
						updateResource.setVersion(version);
					}
					// Only "true" in any letter case turns failpass on; a missing key or any other
					// value gives false.
					if(failpass != null && failpass.compareToIgnoreCase("true") == 0) {
						updateResource.setFailpass(true);
					}
					else {
						updateResource.setFailpass(false);
					}
				}	
			}			
		}
    }
	
	/**
	 * bootstrap json의 deploy node를 읽어 local 타입의 UPDATE 정보를 생성한다.
	 */
	protected void fromJSONObject2(JSONObject parent) throws JSONException {		
		// Reads the deploy node with the same layout as the resource node, but takes only
		// updateurl at item and OS level; timeout, retry and autoupdate are ignored here.
		Iterator<String> keys = parent.keys();

		while (keys.hasNext()) {				
			String key = keys.next();
			
			if(key == null) {
				continue;
			}
			if(key.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) != 0 && key.compareToIgnoreCase("Android") != 0) {				
				continue;
			}

			JSONObject item = parent.getJSONObject(key);
			if(item == null) {
				continue;
			}
			
			String url = (item.has(Constant.UPDATEURL) ? item.getString(Constant.UPDATEURL) : null);
			TalrifenUpdateItem updateItem = TalrifenUpdateItem.newInstance(this);
			
			updateItem.setSystemType(key);
			if(url != null) {
				updateItem.setURL(url);
			}
			// Deploy items are always marked "local", whatever the source node says.
			updateItem.setUpdatetype("local");
			
			Iterator<String> osKeys = item.keys();
			while (osKeys.hasNext()) {
				String osKey = osKeys.next();
				if(osKey.equalsIgnoreCase(Constant.UPDATEURL) ||
				    osKey.equalsIgnoreCase(Constant.TIMEOUT) ||
				    osKey.equalsIgnoreCase(Constant.RETRY) ||
				    osKey.equalsIgnoreCase(Constant.AUTOUPDATE) ||
				    osKey.equalsIgnoreCase(Constant.ENGINEURL) ||
				    osKey.equalsIgnoreCase(Constant.ENGINESETUPKEY) ||
				    osKey.equalsIgnoreCase(Constant.ENGINEVERSION) ||
				    osKey.equalsIgnoreCase(Constant.UPDATETYPE)) {
					continue;
				}
				
				JSONObject osItem = item.getJSONObject(osKey);
				if(osItem == null) {
					continue;
				}
				
				String osUrl = (osItem.has(Constant.UPDATEURL) ? osItem.getString(Constant.UPDATEURL) : null);

				TalrifenUpdateOS os = TalrifenUpdateOS.newInstance(osKey, updateItem);				
				if(osUrl != null) {
					os.setURL(osUrl);
				}
				
				JSONArray resources = osItem.getJSONArray(Constant.RESOURCES);
				for (int i = 0; i < resources.length(); i++) {
					JSONObject resourceItem = resources.getJSONObject(i);
					if(resourceItem == null) {
						continue;
					}
					String type = resourceItem.getString(Constant.TYPE);
					String file = resourceItem.getString(Constant.FILE);
					if(type == null || file == null) {
						continue;
					}

					String targetpath = (resourceItem.has(Constant.TARGETPATH) ? resourceItem.getString(Constant.TARGETPATH) : null);
					String version = (resourceItem.has(Constant.VERSION) ? resourceItem.getString(Constant.VERSION) : null);
					String failpass = (resourceItem.has(Constant.FAILPASS) ? resourceItem.getString(Constant.FAILPASS) : null);
				
					TalrifenUpdateResource updateResource = TalrifenUpdateResource.newInstance(type, file, os);					
					if(targetpath != null) {
						updateResource.setTargetPath(targetpath);						
					}
					if(version != null) {
						updateResource.setVersion(version);
					}
					if(failpass != null && failpass.compareToIgnoreCase("true") == 0) {
						updateResource.setFailpass(true);
					}
					else {
						updateResource.setFailpass(false);
					}
				}	
			}			
		}
    }
	
	/**
	 * 생성한 UpdateItem을 리턴한다.
	 * @return UpdateItem
	 */
	public TalrifenUpdateItem getUpdateItem()
	{
		return updateItem;
	}
	
	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param XmlResourceParser	xmlPullParser  
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @return void
	 */
	public void load(XmlResourceParser xmlPullParser) throws XmlPullParserException, IOException {
		parse(xmlPullParser);
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param File xmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	public void load(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
		parse(xmlFile);
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param InputStream xmlStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	public void load(InputStream xmlStream) throws ParserConfigurationException, SAXException, IOException {
		parse(xmlStream);
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param String xmlString
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	public void load(String xmlString) throws ParserConfigurationException, SAXException, IOException {
		parse(xmlString);
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param InputSource xmlSource
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	public void load(InputSource xmlSource) throws ParserConfigurationException, SAXException, IOException {
		parse(xmlSource);
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param XmlResourceParser	xmlPullParser  
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @return void
	 */
	protected void parse(XmlResourceParser xmlPullParser) throws XmlPullParserException, IOException {
		TalrifenTypeDefinitionHandler handler = new TalrifenTypeDefinitionHandler(this);
		int eventType;
		// The loop advances the pull parser itself with next(), so the handler sees START_TAG and
		// END_TAG events in document order and text events are skipped.
		while ((eventType = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					handler.startDocument();					
					break;
				case XmlPullParser.START_TAG:
					String tagName = xmlPullParser.getName();
					// Attributes are copied into a fresh map per tag; a duplicate attribute name
					// keeps the last value.
					HashMap<String, String> attrs = new HashMap<String, String>();
					for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
						attrs.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
					}
					handler.startTag(tagName, attrs);
					break;
				case XmlPullParser.END_TAG:
					tagName = xmlPullParser.getName();
					handler.endTag(tagName);
					break;
				case XmlPullParser.END_DOCUMENT:
					handler.endDocument();					
					break;
			}
			xmlPullParser.next();
		}
		// The loop exits as soon as the current event is END_DOCUMENT, so end-of-document handling
		// runs here after the loop.
		handler.endDocument();
	}
	
	/**
	 * 외부 엔티티를 처리하지 않는 SAXParser를 생성한다.
	 * @return SAXParser
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private SAXParser createSAXParser() throws ParserConfigurationException, SAXException {
		// External general and parameter entities are switched off so the XML cannot pull in
		// outside files or URLs; a parser that does not know these features is used with its
		// defaults.
		try {
			// The features are set on the shared factory field, so they stay in effect for every
			// later parser this instance creates.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e) {
			// feature not supported by this parser; continue with defaults
		}
		catch(SAXException e) {
			// feature not supported by this parser; continue with defaults
		}
		return parserFactory.newSAXParser();
	}
	
	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param File xmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	protected void parse(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = createSAXParser();
		parser.parse(xmlFile, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param InputStream xmlStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	protected void parse(InputStream xmlStream) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = createSAXParser();
		parser.parse(xmlStream, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param String xmlString
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	protected void parse(String xmlString) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = createSAXParser();
		parser.parse(xmlString, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	/**
	 * XMl 포멧으로 작성되어진 UPDATE 정의 정보를 읽어 그 결과를 파싱하여 메모리에 저장한다.
	 * @param InputSource xmlSource
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void
	 */
	protected void parse(InputSource xmlSource) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = createSAXParser();
		parser.parse(xmlSource, new TalrifenTypeDefinitionDefualtHandler(this));
	}

	/**
	 * UPDATE 정보를 지정한 스트림에 출력한다.
	 * @param stream
	 */
	public void print(PrintStream stream) {
		// Prints a header, then the item indented by two spaces; nothing else is printed when no
		// item has been set.
		stream.println("=== Type Definition");
		if(updateItem != null) {
			updateItem.print("  ", stream);
		}
	}

	/**
	 * UPDATE 데이터 중 기본 정보(UPDATE 생성시 설정되어진 UPDATE URL, TIMEOUT, RETRY)를 설정한다.
	 * @param updateItem
	 * @return void
	 */
	public void setUpdateItem(TalrifenUpdateItem updateItem) {
		this.updateItem = updateItem;
	}
	
	/**
	 * 현재까지 설정되어진 UPDATE 데이터를 지정한 파일에 생성한다. 
	 * @param File outputFile
	 * @throws IOException
	 * @return void
	 */
	public void writeTo(File outputFile) throws IOException {
		// isFailed stays true until the whole document has been written, so the finally block
		// closes the writer only when writing threw.
		boolean isFailed = true;
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(outputFile), "utf-8");
			// The declaration says utf-8 to match the encoding of the OutputStreamWriter above;
			// the two must be changed together.
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

			writer.write("<TypeDefinition>\n");
			writer.write("\t<Update>\n");
			if(updateItem != null) {		
				updateItem.writeTo(writer);
			}
			writer.write("\t</Update>\n");
			writer.write("</TypeDefinition>\n");
			
			isFailed = false;
		}
		finally {
			if(isFailed == true && writer != null) {
				writer.flush();
				writer.close();
			}
		}			
		writer.flush();
		writer.close();
	}
	/**
	 * <code>TalrifenTypeDefinition</code>의 내부 정보를 파싱하여
	 * 메모리에 생성한다. 
	 */
	protected class TalrifenTypeDefinitionHandler {
		private boolean startedTypeDefinition;
		private boolean startedUpdate;
		private boolean startedItem;
		private boolean startedOS;
		private boolean startedResource;
		
		private TalrifenTypeDefinition typeDefinition;
		private TalrifenUpdateItem updateItem;
		private TalrifenUpdateOS updateOS;
		private TalrifenUpdateResource updateResource;

		/**
		 * <code>TalrifenTypeDefinitionHandler</code>를 생성 한다.
		 * @param typeDefinition
		 */
		public TalrifenTypeDefinitionHandler(TalrifenTypeDefinition typeDefinition) {
			this.typeDefinition = typeDefinition;
		}

		public void endDocument() {
		}

		/**
		 * A closing tag is matched only against the innermost open level, so while an OS is open a
		 * closing Item or Update tag is ignored.
		 */
		public void endTag(String name) {
			if(startedTypeDefinition == true) {				
				if(startedUpdate == true) {
					if(startedItem == true) {
						if(startedOS == true) {
							if(startedResource == true && name.compareToIgnoreCase(Constant.RESOURCE) == 0) {
								startedResource = false;									
								updateResource = null; 
							}
							else {									
								if(name.compareToIgnoreCase(Constant.OS) == 0) {
									startedOS = false;
									updateOS = null;
								}									
							}
						}
						else {
							if(name.compareToIgnoreCase(Constant.ITEM) == 0) {
								startedItem = false;
								updateItem = null;
							}
						}
					}
					else {
						if(name.compareToIgnoreCase(Constant.UPDATE) == 0) {
							startedUpdate = false;
						}
					}						
				}
				else {
					if(name.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
						startedTypeDefinition = false;
					}
				}
			}
		}

		/**
		 * 파싱한 UPDATE 데이터를 리턴한다.
		 * @return typeDefinition
		 */
		public TalrifenTypeDefinition getTypeDefinition() {
			return typeDefinition;
		}

		/**
		 * Resets all levels so one handler starts from a clean state at the top of the document.
		 */
		public void startDocument() {
			startedTypeDefinition = false;
			startedUpdate = false;
			startedItem = false;
			startedOS = false;
			startedResource = false;
		}

		/**
		 * Tags are matched by name ignoring case, and a second opening tag of an already open
		 * level falls through and is ignored.
		 */
		public void startTag(String tagName, Map<String, String> attributes) {
			if(startedTypeDefinition == false && tagName.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
				startedTypeDefinition = true;
				
				return;
			}
			
			if(startedUpdate == false && tagName.compareToIgnoreCase(Constant.UPDATE) == 0) {
				startedUpdate = true;
				
				return;
			}
			
			// An Item is opened only for TALRIFEN_HYBRIDAPP or Android; any other systemtype, or
			// none, leaves startedItem false, so its OS and Resource children are skipped because
			// updateItem stays null.
			if(startedItem == false && tagName.compareToIgnoreCase(Constant.ITEM) == 0) {
			    String systemtype = attributes.get(Constant.SYSTEMTYPE);
				
			    if(systemtype == null) {
				    return;
			    }

			    if(systemtype.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) != 0 &&
			    		systemtype.compareToIgnoreCase("Android") != 0) {
				    return;
			    }
				
			    startedItem = true;
			    
			    String url = attributes.get(Constant.URL);
			    String timeout = attributes.get(Constant.TIMEOUT);
			    String retry = attributes.get(Constant.RETRY);
			    String autoUpdate = attributes.get(Constant.AUTOUPDATE);
			    String engineurl = attributes.get(Constant.ENGINEURL);
			    String enginesetupkey = attributes.get(Constant.ENGINESETUPKEY);
			    String engineversion = attributes.get(Constant.ENGINEVERSION);
			    String updateType = attributes.get(Constant.UPDATETYPE);
			    
			    updateItem = TalrifenUpdateItem.newInstance(typeDefinition);					    
			    updateItem.setSystemType(systemtype);
			    if(url != null) {
				    updateItem.setURL(url);
			    }					    
			    if(autoUpdate != null) {
				    updateItem.setAutoupdate(autoUpdate);
			    }					    
			    if(timeout != null) {
				    try {
					    updateItem.setTimeout(Integer.parseInt(timeout));
				    }
				    catch(NumberFormatException nfe) {
					    nfe.printStackTrace();
				    }
			    }
			    if(retry != null) {
				    try {
					    updateItem.setRetry(Integer.parseInt(retry));
				    }
				    catch(NumberFormatException nfe) {
					    nfe.printStackTrace();
				    }						    
			    }
			    if(engineurl != null) {
				    updateItem.setEngineURL(engineurl);
			    }
			    if(enginesetupkey != null) {
				    updateItem.setEngineSetupKey(enginesetupkey);
			    }
			    if(engineversion != null) {
				    updateItem.setEngineVersion(engineversion);
				}
			    if(updateType != null) {
				    updateItem.setUpdatetype(updateType);
			    }
			    
			    return;
			}
			
			if(startedOS == false && tagName.compareToIgnoreCase(Constant.OS) == 0) {
		    	String type = attributes.get(Constant.TYPE);
					
		    	if(type == null) {
		    		return;
		    	}
		    	// An OS needs a current item, and a Resource below needs a current OS; unlike the
		    	// SAX handler, this one does not check that an Update element is open.
		    	if(updateItem == null) {
		    		return;
		    	}
		    	
		    	startedOS = true;
		    	
		    	String url = attributes.get(Constant.URL);
		    	String engineurl = attributes.get(Constant.ENGINEURL);
		    	String enginesetupkey = attributes.get(Constant.ENGINESETUPKEY);
		    	String engineversion = attributes.get(Constant.ENGINEVERSION);
		    	String timeout = attributes.get(Constant.TIMEOUT);
		    	String retry = attributes.get(Constant.RETRY);
		    	
				updateOS = TalrifenUpdateOS.newInstance(type, updateItem);
		    	if(url != null) {
		    		updateOS.setURL(url);
		    	}
		    	if(engineurl != null) {
		    		updateOS.setEngineURL(engineurl);
		    	}
		    	if(enginesetupkey != null) {
		    		updateOS.setEngineSetupKey(enginesetupkey);
		    	}
		    	if(engineversion != null) {
		    		updateOS.setEngineVersion(engineversion);
		    	}
		    	// These parses are not caught, so a non-numeric OS timeout or retry aborts the
		    	// whole parse with NumberFormatException.
		    	if(timeout != null) {
		    		updateOS.setTimeout(Integer.parseInt(timeout));
		    	}
		    	if(retry != null) {
		    		updateOS.setRetry(Integer.parseInt(retry));
		    	}
		    	
		    	return;
			}
			
			if(startedResource == false && tagName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
			    String type = attributes.get(Constant.TYPE);
			    String file = attributes.get(Constant.FILE);
					
			    // A Resource without both type and file is skipped, and startedResource stays
			    // false.
			    if(type == null || file == null) {
			    	return;
			    }
					
			    if(updateOS == null) {
			    	return;
			    }
					
			    startedResource = true;
					
			    String targetpath = attributes.get(Constant.TARGETPATH);
			    String version = attributes.get(Constant.VERSION);
			    String failpass = attributes.get(Constant.FAILPASS);
				    	
			    updateResource = TalrifenUpdateResource.newInstance(type, file, updateOS);
			    if(targetpath != null) {
			    	updateResource.setTargetPath(targetpath);
			    }
			    if(version != null) {
			    	updateResource.setVersion(version);
			    }
			    // Only "true" in any letter case enables failpass; anything else, or no attribute,
			    // gives false.
			    if(failpass != null && failpass.compareToIgnoreCase("true") == 0) {
			    	updateResource.setFailpass(true);
			    }
			    else {
			    	updateResource.setFailpass(false);
			    }
			}
		}		
	}	
	/**
	 * <code>TalrifenTypeDefinition</code>의 내부 정보를 파싱하여
	 * 메모리에 생성한다. 
	 */
	protected class TalrifenTypeDefinitionDefualtHandler extends DefaultHandler2 {
		private boolean startedTypeDefinition;
		private boolean startedUpdate;
		private boolean startedItem;
		private boolean startedOS;
		private boolean startedResource;
		
		private TalrifenTypeDefinition typeDefinition;
		private TalrifenUpdateItem updateItem;
		private TalrifenUpdateOS updateOS;
		private TalrifenUpdateResource updateResource;

		/**
		 * <code>TalrifenTypeDefinitionDefualtHandler</code>를 생성 한다.
		 * @param typeDefinition
		 */
		public TalrifenTypeDefinitionDefualtHandler(TalrifenTypeDefinition typeDefinition) {
			this.typeDefinition = typeDefinition;
		}		

	    /**
	     * Process an indication that the document has ended.
	     *
	     * @throws SAXException Any SAX exception, possibly
	     *            wrapping another exception.
	     * @see org.xml.sax.ContentHandler#endDocument
	     */
	    public void endDocument() throws SAXException {
	    }	    

		/**
	     * Process a notification of the end of an element.
	     *
	     * @param uri The Namespace URI, or the empty string if the
	     *        element has no Namespace URI or if Namespace
	     *        processing is not being performed.
	     * @param localName The local name (without prefix), or the
	     *        empty string if Namespace processing is not being
	     *        performed.
	     * @param qName The qualified name (with prefix), or the
	     *        empty string if qualified names are not available.
	     * @throws SAXException Any SAX exception, possibly
	     *            wrapping another exception.
	     * @see org.xml.sax.ContentHandler#endElement
	     */
	    public void endElement(String uri, String localName, String qName) throws SAXException {
			// Element names are compared through qName, so namespace prefixes must not be used on
			// these tags.
			if(startedTypeDefinition == true) {				
				if(startedUpdate == true) {
					if(startedItem == true) {
						if(startedOS == true) {
							if(startedResource == true && qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
								startedResource = false;									
								updateResource = null; 
							}
							else {									
								if(qName.compareToIgnoreCase(Constant.OS) == 0) {
									startedOS = false;
									updateOS = null;
								}									
							}
						}
						else {
							if(qName.compareToIgnoreCase(Constant.ITEM) == 0) {
								startedItem = false;
								updateItem = null;
							}
						}
					}
					else {
						if(qName.compareToIgnoreCase(Constant.UPDATE) == 0) {
							startedUpdate = false;
						}
					}						
				}
				else {
					if(qName.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
						startedTypeDefinition = false;
					}
				}
			}
	     }

	    /**
	     * Pass a parsing error to the default error handling.
	     *
	     * @param e The exception to be reported.
	     * @exception SAXException Any SAX exception, possibly
	     *            wrapping another exception.
	     */
	    public void error(SAXParseException e) throws SAXException {
	        super.error(e);
	    }

		/**
		 * 파싱한 UPDATE 데이터를 리턴한다.
		 * @return typeDefinition
		 */
		public TalrifenTypeDefinition getTypeDefinition() {
			return typeDefinition;
		}

		/**
	     * Process an indication that the document is starting.
	     *
	     * @throws SAXException Any SAX exception, possibly
	     *            wrapping another exception.
	     * @see org.xml.sax.ContentHandler#startDocument
	     */
	    public void startDocument() throws SAXException {
			startedTypeDefinition = false;
			startedUpdate = false;
			startedItem = false;
			startedOS = false;
			startedResource = false;				
	    }

	    /**
	     * Process a notification of the start of an element.
	     *
	     * @param uri The Namespace URI, or the empty string if the
	     *        element has no Namespace URI or if Namespace
	     *        processing is not being performed.
	     * @param localName The local name (without prefix), or the
	     *        empty string if Namespace processing is not being
	     *        performed.
	     * @param qName The qualified name (with prefix), or the
	     *        empty string if qualified names are not available.
	     * @param attributes The Attributes for the element.
	     * @throws SAXException Any SAX exception, possibly
	     *            wrapping another exception.
	     * @see org.xml.sax.ContentHandler#startElement
	     */
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if(startedTypeDefinition == false && qName.compareToIgnoreCase(Constant.TYPEDEFINITION) == 0) {
				startedTypeDefinition = true;
				
				return;
			}
			
			if(startedUpdate == false && qName.compareToIgnoreCase(Constant.UPDATE) == 0) {
				startedUpdate = true;
				
				return;
			}
			
			// Items outside an Update element are ignored.
			if(startedUpdate == true) {
				if(startedItem == false && qName.compareToIgnoreCase(Constant.ITEM) == 0) {
				    String systemtype = attributes.getValue(Constant.SYSTEMTYPE);
					
				    if(systemtype == null) {
					    return;
				    }

				    // Only TALRIFEN_HYBRIDAPP or Android items are kept; others leave startedItem
				    // false, so their OS and Resource children never open.
				    if(systemtype.compareToIgnoreCase(Constant.TALRIFEN_HYBRIDAPP) != 0 &&
				    		systemtype.compareToIgnoreCase("Android") != 0) {
					    return;
				    }
					
				    startedItem = true;
				    
				    String url = attributes.getValue(Constant.URL);
				    String timeout = attributes.getValue(Constant.TIMEOUT);
				    String retry = attributes.getValue(Constant.RETRY);
				    String autoUpdate = attributes.getValue(Constant.AUTOUPDATE);
				    String engineurl = attributes.getValue(Constant.ENGINEURL);
				    String enginesetupkey = attributes.getValue(Constant.ENGINESETUPKEY);
				    String engineversion = attributes.getValue(Constant.ENGINEVERSION);
				    String updateType = attributes.getValue(Constant.UPDATETYPE);
				    
				    updateItem = TalrifenUpdateItem.newInstance(typeDefinition);					    
				    updateItem.setSystemType(systemtype);
				    if(url != null) {
					    updateItem.setURL(url);
				    }					    
				    if(autoUpdate != null) {
					    updateItem.setAutoupdate(autoUpdate);
				    }					    
				    // A malformed item-level timeout or retry is printed and skipped instead of
				    // stopping the parse.
				    if(timeout != null) {
					    try {
						    updateItem.setTimeout(Integer.parseInt(timeout));
					    }
					    catch(NumberFormatException nfe) {
						    nfe.printStackTrace();
					    }
				    }
				    if(retry != null) {
					    try {
						    updateItem.setRetry(Integer.parseInt(retry));
					    }
					    catch(NumberFormatException nfe) {
						    nfe.printStackTrace();
					    }						    
				    }
				    if(engineurl != null) {
					    updateItem.setEngineURL(engineurl);
				    }
				    if(enginesetupkey != null) {
					    updateItem.setEngineSetupKey(enginesetupkey);
				    }
				    if(engineversion != null) {
					    updateItem.setEngineVersion(engineversion);
					}
				    if(updateType != null) {
					    updateItem.setUpdatetype(updateType);
				    }
				    
				    return;
				}
				
				if(startedItem == true) {
					if(startedOS == false && qName.compareToIgnoreCase(Constant.OS) == 0) {
				    	String type = attributes.getValue(Constant.TYPE);
							
				    	if(type == null) {
				    		return;
				    	}
				    	if(updateItem == null) {
				    		return;
				    	}
				    	
				    	startedOS = true;
				    	
				    	String url = attributes.getValue(Constant.URL);
				    	String engineurl = attributes.getValue(Constant.ENGINEURL);
				    	String enginesetupkey = attributes.getValue(Constant.ENGINESETUPKEY);
				    	String engineversion = attributes.getValue(Constant.ENGINEVERSION);
				    	String timeout = attributes.getValue(Constant.TIMEOUT);
				    	String retry = attributes.getValue(Constant.RETRY);					    	
							
				    	updateOS = TalrifenUpdateOS.newInstance(type, updateItem);
				    	if(url != null) {
				    		updateOS.setURL(url);
				    	}					    	
				    	if(engineurl != null) {
				    		updateOS.setEngineURL(engineurl);
				    	}
				    	if(enginesetupkey != null) {
				    		updateOS.setEngineSetupKey(enginesetupkey);
				    	}
				    	if(engineversion != null) {
				    		updateOS.setEngineVersion(engineversion);
				    	}
				    	// OS-level numbers are not caught; a bad value propagates out of the SAX
				    	// parse as NumberFormatException.
				    	if(timeout != null) {
				    		updateOS.setTimeout(Integer.parseInt(timeout));
				    	}
				    	if(retry != null) {
				    		updateOS.setRetry(Integer.parseInt(retry));
				    	}
				    	
				    	return;
					}
					
					// A Resource is accepted only while an OS is open and no other Resource is
					// open; nested Resource elements are ignored.
					if(startedOS == true && startedResource == false && qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
					    String type = attributes.getValue(Constant.TYPE);
					    String file = attributes.getValue(Constant.FILE);
							
					    if(type == null || file == null) {
					    	return;
					    }
							
					    if(updateOS == null) {
					    	return;
					    }
							
					    startedResource = true;

					    String targetpath = attributes.getValue(Constant.TARGETPATH);
					    String version = attributes.getValue(Constant.VERSION);
					    String failpass = attributes.getValue(Constant.FAILPASS);
						    	
					    updateResource = TalrifenUpdateResource.newInstance(type, file, updateOS);
					    if(targetpath != null) {
					    	updateResource.setTargetPath(targetpath);
					    }
					    if(version != null) {
					    	updateResource.setVersion(version);
					    }
					    // Only "true" in any letter case enables failpass; a missing attribute
					    // gives false.
					    if(failpass != null && failpass.compareToIgnoreCase("true") == 0) {
					    	updateResource.setFailpass(true);
					    }
					    else {
					    	updateResource.setFailpass(false);
					    }
					}
				}
			}		    	
		}
	}	
}
