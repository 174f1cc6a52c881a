/*
 * Loads localized error and warning messages from an XML definition into two id-to-message maps.
 * It keeps only the ids that fall inside numeric ranges declared by the same document. Every load
 * overload feeds one of two nested handlers: a SAX handler for files, streams, URIs and input
 * sources, or a pull-event adapter for Android XML resources. Both handlers run the same
 * flag-driven state machine and write into this object through its getters and setters. Ranges are
 * checked as each message is read, so Info must come before Data, and the maps are never cleared,
 * so repeated loads merge.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenErrorDefinition
{
    /**
     * Reads a definition from a path relative to the working directory and dumps the result to
     * standard output.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
		TalrifenErrorDefinition def = new TalrifenErrorDefinition();
		
		def.load(new File("./res/xml/errordefine.xml"));
		
		def.print(System.out);
	}

    /**
     * Shared by every SAX parse; each parse asks it for a fresh parser, so parse state never leaks
     * between loads.
     */
    private SAXParserFactory parserFactory;
	/**
	 * Compared case-insensitively with each Language element's ID to choose the one section whose
	 * messages are read.
	 */
	private String language;
	/**
	 * Range bounds are inclusive; all four start at 0, so until a Category sets them only id 0
	 * passes the range test.
	 */
	private long errorStart;
	private long errorEnd;
	private long warningStart;
	private long warningEnd;
	/**
	 * Written only by the handlers; a later entry with the same id replaces the earlier message.
	 */
	private Map<Long, String> errorMessages;
	private Map<Long, String> warningMessages;

	public TalrifenErrorDefinition() {
        super();
		parserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities in the parsed documents
		try {
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not know these features; keep its defaults
		}
		
		// getDisplayLanguage(Locale.ENGLISH) yields a language name, not a code, so Language IDs
		// in the XML must be names like "English" or "Korean" rather than "en" or "ko".
		this.language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
		this.errorStart = 0;
		this.errorEnd = 0;
		this.warningStart = 0;
		this.warningEnd = 0;
		
		this.errorMessages = new HashMap<Long, String>();
		this.warningMessages = new HashMap<Long, String>();
	}
	
	public long getErrorEnd() {
		return errorEnd;
	}

	/**
	 * Returns the live map the handlers fill, so a caller's changes to it alter this object.
	 */
	public Map<Long, String> getErrorMessages() {
		return errorMessages;
	}

	public long getErrorStart() {
		return errorStart;
	}

	public String getLanguage() {
		return language;
	}

	public long getWarningEnd() {
		return warningEnd;
	}

	public Map<Long, String> getWarningMessages() {
		return warningMessages;
	}

	public long getWarningStart() {
		return warningStart;
	}
	
	public void load(XmlResourceParser file) throws XmlPullParserException, IOException {
    	parse(file);
	}
	
    public void load(File file) throws ParserConfigurationException, SAXException, IOException {
    	parse(file);
	}
    
	public void load(InputStream isReader) throws ParserConfigurationException, SAXException, IOException {        
		parse(isReader);
    }
    
	public void load(String uri) throws ParserConfigurationException, SAXException, IOException
    {
        parse(uri);        
    }
    
	public void load(InputSource input) throws ParserConfigurationException, SAXException, IOException
    {
        parse(input);
    }

	/**
	 * Adapts pull events to the handler's startTag and endTag calls. The event the parser is
	 * already on is handled before next() advances it, so a parser still at START_DOCUMENT resets
	 * the handler's flags. The loop ends when END_DOCUMENT is reached, and endDocument then runs
	 * once after it.
	 */
	protected void parse(XmlResourceParser file) throws XmlPullParserException, IOException {
		TalrifenErrorDefinitionHandler handler = new TalrifenErrorDefinitionHandler(this);
		
		while (true) {
			int eventType = file.getEventType();
			if (eventType == XmlResourceParser.END_DOCUMENT) {
				break;
			}
			switch (eventType) {
				case XmlResourceParser.START_DOCUMENT :
					handler.startDocument();
					break;
				case XmlResourceParser.START_TAG :
					final String tagName = file.getName();
					// Attribute names go in exactly as the parser reports them, so later lookups
					// are case-sensitive even though tag names are matched ignoring case.
					Map<String, String> attrs = new HashMap<String, String>();
					for (int i = 0; i < file.getAttributeCount(); ++i) {
						attrs.put(file.getAttributeName(i), file.getAttributeValue(i));
					}

					handler.startTag(tagName, attrs);
					break;
				case XmlResourceParser.END_TAG :
					handler.endTag(file.getName());
					break;
				case XmlResourceParser.END_DOCUMENT :
					handler.endDocument();
					break;
			}
			// next() throws XmlPullParserException on malformed input, and that ends the load with
			// the maps holding whatever was read so far.
			file.next();
		}
		handler.endDocument();
	}
	
    /**
     * A new parser and handler are made per call, so only the ranges and maps on this object carry
     * over from one load to the next.
     */
    protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		
        // SAXParser.parse fires startDocument first, which resets the handler's flags before any
        // element arrives.
        parser.parse(file, new TalrifenErrorDefinitionDefaultHandler(this));
	}
	
	protected void parse(InputStream isReader) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser parser = parserFactory.newSAXParser();

        parser.parse(isReader, new TalrifenErrorDefinitionDefaultHandler(this));
    }
    
	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser parser = parserFactory.newSAXParser();

        parser.parse(uri, new TalrifenErrorDefinitionDefaultHandler(this));
    }
    
	protected void parse(InputSource src) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser parser = parserFactory.newSAXParser();

        parser.parse(src, new TalrifenErrorDefinitionDefaultHandler(this));
    }
    
	/**
	 * Prints the language, both ranges and each non-empty message map; an empty map prints no
	 * section header at all.
	 */
	protected void print(PrintStream out)
	{
		out.println("=== Error Define");
		out.println("language = \"" + language + "\"");
		out.println("errorStart = " + errorStart);
		out.println("errorEnd = " + errorEnd);
		out.println("warningStart = " + warningStart);
		out.println("warningEnd = " + warningEnd);
		if(errorMessages.size() > 0)
		{
			out.println("--- error messages");
			// Keys come out in HashMap iteration order, which is unspecified, so ids are not
			// printed sorted.
			Iterator<Long> itr = errorMessages.keySet().iterator();
			Long ec;
			String em;
			while(itr.hasNext())
			{
				ec = itr.next();
				em = errorMessages.get(ec);
				out.println(ec + " : " + em);
			}
		}

		if(warningMessages.size() > 0)
		{
			out.println("--- warning messages");
			Iterator<Long> itr = warningMessages.keySet().iterator();
			Long wc;
			String wm;
			while(itr.hasNext())
			{
				wc = itr.next();
				wm = warningMessages.get(wc);
				out.println(wc + " : " + wm);
			}
		}
	}
    
	public void setErrorEnd(long errorEnd) {
		this.errorEnd = errorEnd;
	}

	/**
	 * Replaces the map the handlers write into; if it is set to null, the next in-range Error read
	 * throws NullPointerException at put.
	 */
	public void setErrorMessages(Map<Long, String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public void setErrorStart(long errorStart) {
		this.errorStart = errorStart;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setWarningEnd(long warningEnd) {
		this.warningEnd = warningEnd;
	}

	public void setWarningMessages(Map<Long, String> warningMessages) {
		this.warningMessages = warningMessages;
	}

	public void setWarningStart(long warningStart) {
		this.warningStart = warningStart;
	}

	/**
	 * Tracks open elements with one flag per nesting level: ErrorDefine, then Info or Data, then
	 * Category or Language, then Errors or Warnings, then Error or Warning. Tag names are matched
	 * case-insensitively against Constant names, and elements at an unexpected level are ignored.
	 * The handler keeps no results of its own; everything goes into def.
	 */
	protected class TalrifenErrorDefinitionDefaultHandler extends DefaultHandler2
    {
        private TalrifenErrorDefinition def;
		private boolean startedErrorDefine; // <ErrorDefine>
		private boolean startedInfo; // <Info>
		private boolean startedCategory; // <Category ...>
		private boolean startedData; // <Data>
		private boolean startedLanguage; // <Language ...>
		private boolean startedErrors; // <Errors>
		private boolean startedError; // <Error ... >
		private boolean startedWarnings; // <Warnings>
		private boolean startedWarning; // <Warning ... >
		
		public TalrifenErrorDefinitionDefaultHandler(TalrifenErrorDefinition def) {
			super();
			this.def = def;
		}
		
		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (startedErrorDefine) {
				if (startedData) {
					if (startedLanguage) {
						if (startedErrors) {
							if (startedError) {
								if (qName.compareToIgnoreCase(Constant.ERROR) == 0) {
									startedError = false;
									return;
								}
							}
						} else if (startedWarnings) {
							if (startedWarning) {
								if (qName.compareToIgnoreCase(Constant.WARNING) == 0) {
									startedWarning = false;
									return;
								}
							}
						}
					
						if (startedErrors) {
							if (qName.compareToIgnoreCase(Constant.ERRORS) == 0) {
								startedErrors = false;
								return;
							}
						}
					
						if (startedWarnings) {
							if (qName.compareToIgnoreCase(Constant.WARNINGS) == 0) {
								startedWarnings = false;
								return;
							}
						}
					}
					
					// Also reached after Errors or Warnings checks fail, so a Language end tag
					// closes the section only when neither inner list claimed it.
					if (startedLanguage) {
						if (qName.compareToIgnoreCase(Constant.LANGUAGE) == 0) {
							startedLanguage = false;
							return;
						}
					}
				} else if (startedInfo) {
					if (startedCategory) {
						if (qName.compareToIgnoreCase(Constant.CATEGORY) == 0) {
							startedCategory = false;
							return;
						}
					}
				}
				
				if (startedData) {
					if (qName.compareToIgnoreCase(Constant.DATA) == 0) {
						startedData = false;
						return;
					}
				}
				
				if (startedInfo) {
					if (qName.compareToIgnoreCase(Constant.INFO) == 0) {
						startedInfo = false;
						return;
					}
				}
			}
			
			// Reached only when no inner level matched, so the root closes only after every deeper
			// check has failed.
			if (startedErrorDefine) {
				if (qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0) {
					startedErrorDefine = false;
				}
			}
		}

		public TalrifenErrorDefinition getErrorDefine() {
			return def;
		}

		@Override
		public void startDocument() throws SAXException {
			startedErrorDefine = false; // <ErrorDefine>
			startedInfo = false; // <Info>
			startedCategory = false; // <Category ...>
			startedData = false; // <Data>
			startedLanguage = false; // <Language ...>
			startedErrors = false; // <Errors>
			startedError = false; // <Error ... >
			startedWarnings = false; // <Warnings>
			startedWarning = false; // <Warning ... >
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Each tag can open at most one level: a branch only looks for children of the deepest
			// open level. For example, an Error outside Errors, or a Data tag while Info is open,
			// is skipped.
			if (startedErrorDefine) {
				if (startedData) {
					if (startedLanguage) {
						if (startedErrors) {
							if (!startedError) {
								if (qName.compareToIgnoreCase(Constant.ERROR) == 0) {
									// Long.decode accepts decimal, "0x" or "#" hex and
									// leading-zero octal, so "0x3E8" gives 1000 and "010" gives 8.
									// A missing or non-numeric ID throws and ends the parse.
									long ec = Long.decode(attributes.getValue(Constant.ID));
									String message = attributes.getValue(Constant.MSG);
									
									// With errorStart 1000 and errorEnd 1999, id 1999 is stored
									// and 2000 is dropped without notice. A missing MSG stores
									// null under the id.
									if (ec >= def.getErrorStart()
											&& ec <= def.getErrorEnd()) {
										def.getErrorMessages().put(ec, message);
									}
								}
							}
						} else if (startedWarnings) {
							if (!startedWarning) {
								if (qName.compareToIgnoreCase(Constant.WARNING) == 0) {
									long wc = Long.decode(attributes.getValue(Constant.ID));
									String message = attributes.getValue(Constant.MSG);
									
									if (wc >= def.getWarningStart()
											&& wc <= def.getWarningEnd()) {
										def.getWarningMessages().put(wc, message);
									}
								}
							}
						} else {
							// Errors and Warnings are siblings: while either one is open, the
							// other is not recognized until it closes.
							if (!startedErrors) {
								if (qName.compareToIgnoreCase(Constant.ERRORS) == 0) {
									startedErrors = true;
									return;
								}
							}
							
							if (!startedWarnings) {
								if (qName.compareToIgnoreCase(Constant.WARNINGS) == 0) {
									startedWarnings = true;
									return;
								}
							}
						}
					} else {
						if (!startedLanguage) {
							if (qName.compareToIgnoreCase(Constant.LANGUAGE) == 0) {
								String language = attributes.getValue(Constant.ID);
								// A Language with a non-matching or missing ID leaves
								// startedLanguage false, so its lists and entries are skipped. A
								// later Language whose ID matches can still open.
								if (language != null) {
									if (def.getLanguage().compareToIgnoreCase(language) == 0) {
										startedLanguage = true;
									}
								}
							}
						}
					}
				} else if (startedInfo) {
					if (!startedCategory) {
						if (qName.compareToIgnoreCase(Constant.CATEGORY) == 0) {
							String category = attributes.getValue(Constant.ID);
							if (category != null) {
								// Only the hybrid category sets ranges; any other category is
								// ignored and leaves startedCategory false, so its children are
								// not tracked.
								if (category.compareToIgnoreCase(Constant.HYBRID) == 0) {
									String start = attributes.getValue(Constant.ERRORSTART);
									String end = attributes.getValue(Constant.ERROREND);
									String wstart = attributes.getValue(Constant.WARNINGSTART); 
									String wend = attributes.getValue(Constant.WARNINGEND); 
									
									// A missing or empty bound attribute keeps the bound already
									// held, which may come from the defaults or an earlier load.
									if (start != null && start.length() > 0) {
										// Bounds are decoded with the same rules as ids, so they
										// may be written in hex. An unparsable value throws
										// NumberFormatException.
										def.setErrorStart(Long.decode(start));
									}
									
									if (end != null && end.length() > 0) {
										def.setErrorEnd(Long.decode(end));
									}
									
									if (wstart != null && wstart.length() > 0) {
										def.setWarningStart(Long.decode(wstart));
									}
									
									if (wend != null && wend.length() > 0) {
										def.setWarningEnd(Long.decode(wend));
									}
									
									startedCategory = true;
									return;
								}
							}
						}
					}
				} else {
					if (!startedData) {
						if (qName.compareToIgnoreCase(Constant.DATA) == 0) {
							startedData = true;
							return;
						}
					}

					if (!startedInfo) {
						if (qName.compareToIgnoreCase(Constant.INFO) == 0) {
							startedInfo = true;
							return;
						}
					}
				}
			} else {
				if (!startedErrorDefine) {
					// Any element before the root tag is ignored; matching starts only once
					// ErrorDefine opens.
					if (qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0) {
						startedErrorDefine = true;
						return;
					}
				}
			}
		}
    }

    /**
     * Runs the same state machine as the SAX handler but is driven by parse(XmlResourceParser)
     * with attributes as a plain map. A rule changed in one handler must also change in the other
     * for both input kinds to read a file the same way.
     */
    protected class TalrifenErrorDefinitionHandler
    {
        private TalrifenErrorDefinition def;
		private boolean startedErrorDefine; // <ErrorDefine>
		private boolean startedInfo; // <Info>
		private boolean startedCategory; // <Category ...>
		private boolean startedData; // <Data>
		private boolean startedLanguage; // <Language ...>
		private boolean startedErrors; // <Errors>
		private boolean startedError; // <Error ... >
		private boolean startedWarnings; // <Warnings>
		private boolean startedWarning; // <Warning ... >
		
		public TalrifenErrorDefinitionHandler(TalrifenErrorDefinition def) {
			super();
			this.def = def;
		}
		
		public void endDocument() {
		}

		public void endTag(String qName) {
			if (startedErrorDefine) {
				if (startedData) {
					if (startedLanguage) {
						if (startedErrors) {
							if (startedError) {
								if (qName.compareToIgnoreCase(Constant.ERROR) == 0) {
									startedError = false;
									return;
								}
							}
						} else if (startedWarnings) {
							if (startedWarning) {
								if (qName.compareToIgnoreCase(Constant.WARNING) == 0) {
									startedWarning = false;
									return;
								}
							}
						}
					
						if (startedErrors) {
							if (qName.compareToIgnoreCase(Constant.ERRORS) == 0) {
								startedErrors = false;
								return;
							}
						}
					
						if (startedWarnings) {
							if (qName.compareToIgnoreCase(Constant.WARNINGS) == 0) {
								startedWarnings = false;
								return;
							}
						}
					}
					
					if (startedLanguage) {
						if (qName.compareToIgnoreCase(Constant.LANGUAGE) == 0) {
							startedLanguage = false;
							return;
						}
					}
				} else if (startedInfo) {
					if (startedCategory) {
						if (qName.compareToIgnoreCase(Constant.CATEGORY) == 0) {
							startedCategory = false;
							return;
						}
					}
				}
				
				if (startedData) {
					if (qName.compareToIgnoreCase(Constant.DATA) == 0) {
						startedData = false;
						return;
					}
				}
				
				if (startedInfo) {
					if (qName.compareToIgnoreCase(Constant.INFO) == 0) {
						startedInfo = false;
						return;
					}
				}
			}
			
			if (startedErrorDefine) {
				if (qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0) {
					startedErrorDefine = false;
				}
			}
		}

		public TalrifenErrorDefinition getErrorDefine() {
			return def;
		}

		/**
		 * Called only when the pull loop sees START_DOCUMENT; flags otherwise keep the false
		 * values Java gives new fields.
		 */
		public void startDocument() {
			startedErrorDefine = false; // <ErrorDefine>
			startedInfo = false; // <Info>
			startedCategory = false; // <Category ...>
			startedData = false; // <Data>
			startedLanguage = false; // <Language ...>
			startedErrors = false; // <Errors>
			startedError = false; // <Error ... >
			startedWarnings = false; // <Warnings>
			startedWarning = false; // <Warning ... >
		}

		/**
		 * Attributes are exact-key map lookups, so an attribute written in a different case from
		 * the Constant name is not found and reads as null.
		 */
		public void startTag(String qName, Map<String, String> attributes) {
			if (startedErrorDefine) {
				if (startedData) {
					if (startedLanguage) {
						if (startedErrors) {
							if (!startedError) {
								if (qName.compareToIgnoreCase(Constant.ERROR) == 0) {
									// A missing ID passes null to Long.decode, which throws and
									// stops the whole resource parse.
									long fc = Long.decode(attributes.get(Constant.ID));
									String message = attributes.get(Constant.MSG);
									
									// Range filtering is the same as the SAX path: for example,
									// bounds 0..0 keep only id 0.
									if (fc >= def.getErrorStart()
											&& fc <= def.getErrorEnd()) {
										def.getErrorMessages().put(fc, message);
									}
								}
							}
						} else if (startedWarnings) {
							if (!startedWarning) {
								if (qName.compareToIgnoreCase(Constant.WARNING) == 0) {
									long wc = Long.decode(attributes.get(Constant.ID));
									String message = attributes.get(Constant.MSG);
									
									if (wc >= def.getWarningStart()
											&& wc <= def.getWarningEnd()) {
										def.getWarningMessages().put(wc, message);
									}
								}
							}
                        } else {
							if (!startedErrors) {
								if (qName.compareToIgnoreCase(Constant.ERRORS) == 0) {
									startedErrors = true;
									return;
								}
							}
							
							if (!startedWarnings) {
								if (qName.compareToIgnoreCase(Constant.WARNINGS) == 0) {
									startedWarnings = true;
									return;
								}
							}
						}
					} else {
						if (!startedLanguage) {
							if (qName.compareToIgnoreCase(Constant.LANGUAGE) == 0) {
								// The language ID is compared with def's language ignoring case,
								// so "english" matches "English".
								String language = attributes.get(Constant.ID);
								if (language != null) {
									if (def.getLanguage().compareToIgnoreCase(language) == 0) {
										startedLanguage = true;
									}
								}
							}
						}
					}
				} else if (startedInfo) {
					if (!startedCategory) {
						if (qName.compareToIgnoreCase(Constant.CATEGORY) == 0) {
							String category = attributes.get(Constant.ID);
							if (category != null) {
								// Bounds taken from this tag apply only to Error and Warning
								// entries read after it.
								if (category.compareToIgnoreCase(Constant.HYBRID) == 0) {
									String start = attributes.get(Constant.ERRORSTART);
									String end = attributes.get(Constant.ERROREND);
									String wstart = attributes.get(Constant.WARNINGSTART); 
									String wend = attributes.get(Constant.WARNINGEND); 
									
									if (start != null && start.length() > 0) {
										def.setErrorStart(Long.decode(start));
									}
									
									if (end != null && end.length() > 0) {
										def.setErrorEnd(Long.decode(end));
									}
									
									if (wstart != null && wstart.length() > 0) {
										def.setWarningStart(Long.decode(wstart));
									}
									
									if (wend != null && wend.length() > 0) {
										def.setWarningEnd(Long.decode(wend));
									}
									
									startedCategory = true;
									return;
								}
							}
						}
					}
				} else {
					if (!startedData) {
						if (qName.compareToIgnoreCase(Constant.DATA) == 0) {
							startedData = true;
							return;
						}
					}

					if (!startedInfo) {
						if (qName.compareToIgnoreCase(Constant.INFO) == 0) {
							startedInfo = true;
							return;
						}
					}
				}
			} else {
				if (!startedErrorDefine) {
					if (qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0) {
						startedErrorDefine = true;
						return;
					}
				}
			}
		}
    }
}
