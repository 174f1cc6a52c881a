/*
 * Mirrors log calls to Android logcat and, when the app config enables file logging, also appends
 * them to a daily text file in a logs folder under the cache directory. A single instance is built
 * by getInstance(Context) or createInstance, and the static d, e and w methods forward to it once
 * it exists. Each instance call writes to logcat at once, then captures the time, process id and
 * thread id on the calling thread in a LogWorker. It posts that worker to one background
 * DispatchQueue thread, where debug_write, error_write or warning_write formats and flushes the
 * lines in post order. cleanup removes every other file from the logs folder.
 */
package com.talrifen.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talrifen.TalrifenResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class FileLog {
	private static final String LOG_TAG = "FileLog";
	private static FileLog INSTANCE;
	private SimpleDateFormat dateFormat = null;
	private DispatchQueue logQueue = null;
	private OutputStreamWriter streamWriter = null;
	private File currentFile;
	private Context context;

	private FileLog(Context context, String filename) {
		// SimpleDateFormat is not safe to share across threads; DateFormat.format on a Long
		// funnels into this three-argument method, so synchronizing it lets every logging thread
		// use this one instance.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") {
			@Override
			public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
				return super.format(date, toAppendTo, pos);
			}
		};
		this.context = context;
		File parent = null;
		
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance(context);
		// With no resource manager, or with file logging switched off in the config, the
		// constructor stops here and leaves streamWriter and logQueue null, so every instance
		// method below only writes to logcat.
		if (resourceManager == null || !resourceManager.getConfig().getApplicationConfig().isFileLogging()) {
			return;
		}
		
		try {
			File externalCacheFile = getCachePath(this.context);

			if (externalCacheFile != null) {
				String cachePath = externalCacheFile.getAbsolutePath();
				// Log files go in a logs subfolder of the cache directory; mkdirs does nothing
				// when the folder already exists.
				parent = new File(cachePath + "/logs");
				parent.mkdirs();
			}
			
			// If no cache directory was found, the bare filename is resolved against the process
			// working directory.
			currentFile = (null != parent) ? new File(parent, filename) : new File(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The queue is created before the writer, so whenever streamWriter is non-null
			// logQueue is too; the instance methods rely on this when they check only
			// streamWriter.
			logQueue = new DispatchQueue("logQueue");
			if (!currentFile.exists()) {
				currentFile.createNewFile();
			}
			// The file is opened in append mode, so a second start on the same day adds to the
			// same file after a fresh start marker instead of overwriting it.
			streamWriter = new OutputStreamWriter(new FileOutputStream(currentFile, true));

			// The marker carries the process id and a yyyy-MM-dd HH:mm:ss.SSS timestamp, which
			// separates runs inside one daily file.
			String str = "-----start log <"
					+ getPID()
					+ "> "
					+ dateFormat.format(Long
							.valueOf(System.currentTimeMillis())) + "-----\n";
			streamWriter.write(str);
			streamWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the external cache directory when external storage is mounted and the internal one
	 * otherwise; getExternalCacheDir may return null, which callers check.
	 */
	private File getCachePath(Context context) {
		File f;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			f = context.getExternalCacheDir();
		} else {
			f = context.getCacheDir();
		}
		return f;
	}

	/**
	 * Returns the existing instance without creating one, so this is null until
	 * getInstance(Context) or createInstance has run; the static d, e and w methods depend on this
	 * and drop messages while it is null.
	 */
	public static synchronized FileLog getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds the instance on first use with a file named by the pattern yyyy_MM_dd.txt for the
	 * current day. The name is fixed at creation, so a process that runs past midnight keeps
	 * writing to the earlier day's file. It locks the class, the same lock the static synchronized
	 * methods hold.
	 */
	public static FileLog getInstance(Context context) {
		synchronized (FileLog.class) {
			if (INSTANCE == null) {
				String filename = new SimpleDateFormat("yyyy_MM_dd")
						.format(Long.valueOf(System.currentTimeMillis()))
						+ ".txt";
				INSTANCE = new FileLog(context, filename);
			}
		}
		return INSTANCE;
	}

	/**
	 * Performs the same creation as getInstance(Context), and as a static synchronized method it
	 * holds the same class lock, so the two methods cannot build two instances between them.
	 */
	public static synchronized FileLog createInstance(Context context) {
		if (INSTANCE == null) {
			String filename = new SimpleDateFormat("yyyy_MM_dd")
					.format(Long.valueOf(System.currentTimeMillis())) + ".txt";
			INSTANCE = new FileLog(context, filename);
		}
		return INSTANCE;
	}

	/**
	 * Skips the frames before the first FileLog frame, then the run of FileLog frames, and returns
	 * the first frame after them, which is the code that called into the logger; it returns null
	 * if the stack ends first. Inner classes such as LogWorker have their own class names, so
	 * their frames are not skipped.
	 */
	private StackTraceElement getCallerStackFrame() {
		Throwable throwable = new Throwable();
		StackTraceElement[] elements = throwable.getStackTrace();

		int i = 0;
		while (i < elements.length) {
			if (elements[i].getClassName().equals(getClass().getName())) {
				break;
			}
			i++;
		}
		while (i < elements.length) {
			if (!elements[i].getClassName().equals(getClass().getName())) {
				break;
			}
			i++;
		}
		if (i < elements.length) {
			return elements[i];
		}

		return null;
	}

	private int getTID() {
		return android.os.Process.myTid();
	}
	
	private int getPID() {
		return android.os.Process.myPid();
	}
	
    /**
     * The static d, e and w overloads pass null for any argument they were not given, and they
     * produce no output at all, not even on logcat, while no instance exists.
     */
    public static void d(final String tag, final String message) {
        FileLog instance = getInstance();
        if( instance != null )
            instance.debug(tag, message, null);  
    }
	
    public static void d(final String tag, final String message, final Throwable throwable) {
        FileLog instance = getInstance();
        if( instance != null )
            instance.debug(tag, message, throwable);        
    }
    
    public static void d(final String tag, final Throwable throwable) {
        FileLog instance = getInstance();
        if( instance != null )
            instance.debug(tag, null, throwable);
    }

	public static void e(final String tag, final String message) {
		FileLog instance = getInstance();
		if(instance != null)
			instance.error(tag, message, null);
	}
	public static void e(final String tag, final Throwable throwable) {
		FileLog instance = getInstance();
		if(instance != null)
			instance.error(tag, null, throwable);
	}

	public static void e(final String tag, final String message, final Throwable throwable) {
		FileLog instance = getInstance();
		if( instance != null )
			instance.error(tag, message, throwable);
	}

	public static void w(final String tag, final String message) {
        FileLog instance = getInstance();
        if( instance != null )
            instance.warning(tag, message, null);  
    }
	public static void w(final String tag, final Throwable throwable) {
        FileLog instance = getInstance();
        if( instance != null )
            instance.warning(tag, null, throwable);
    }

	public static void w(final String tag, final String message, final Throwable throwable) {
        FileLog instance = getInstance();
        if( instance != null )
            instance.warning(tag, message, throwable);        
    }

	

	/**
	 * Deletes every file in the logs folder except the one this instance is writing.
	 */
	public void cleanup() {
		delete_logs();
	}

	private void delete_logs() {
		File externalCacheFile = getCachePath(context);
		if(externalCacheFile == null) return;
		
		File cachePath = new File(externalCacheFile.getAbsolutePath() + "/logs");
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// deleted.
		File[] files = cachePath.listFiles();
		if (files != null) {
			for ( int i = 0; i < files.length; i++ ) {
				File logFile = files[i];
				// When no current file was set, because file logging is disabled or setup failed,
				// every file in the folder is removed.
				if (null == currentFile || !logFile.getAbsolutePath().equals(currentFile.getAbsolutePath()) )
					logFile.delete();
			}
		}
	}
	
    /**
     * Writes to logcat right away and queues the file write only when file logging is active. The
     * timestamp is taken here on the calling thread, so the file records when the call was made,
     * not when the queue reached it.
     */
    public void debug(final String tag, final String message, final Throwable throwable) {
        Log.d(tag, message, throwable);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                
                @Override
                public void run() {                
                    try {
                        debug_write(dateString, pid, tid, tag, message, throwable);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }
    
    public void debug(final String tag, final String message) {
        Log.d(tag, message);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
            
                @Override
                public void run() {
                    try {
                        debug_write(dateString, pid, tid, tag, message, null);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void debug(final String tag, final Throwable throwable) {
        // throwable must be non-null here, because its localized message is read for the logcat
        // line.
        Log.d(tag, throwable.getLocalizedMessage(), throwable);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                        
                @Override
                public void run() {
                    try {
                        debug_write(dateString, pid, tid, tag, null, throwable);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }
    
    /**
     * Same flow as debug, at error level, ending in error_write.
     */
    public void error(final String tag, final String message) {
        Log.e(tag, message);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                
                @Override
                public void run() {                
                    try {
                        error_write(dateString, pid, tid, tag, message, null);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }
    
    public void error(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                
                @Override
                public void run() {                
                    try {
                        error_write(dateString, pid, tid, tag, message, throwable);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void error(final String tag, final Throwable throwable) {
        // Same non-null precondition on throwable as the debug overload.
        Log.e(tag, throwable.getLocalizedMessage(), throwable);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                        
                @Override
                public void run() {
                    try {
                        error_write(dateString, pid, tid, tag, null, throwable);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }
    
	/**
	 * Same flow as debug, at warning level, ending in warning_write.
	 */
	public void warning(final String tag, final String message) {
        Log.w(tag, message);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                
                @Override
                public void run() {                
                    try {
                        warning_write(dateString, pid, tid, tag, message, null);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }
    
    public void warning(final String tag, final String message, final Throwable throwable) {
        Log.w(tag, message, throwable);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                
                @Override
                public void run() {                
                    try {
                        warning_write(dateString, pid, tid, tag, message, throwable);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void warning(final String tag, final Throwable throwable) {
        Log.w(tag, throwable.getLocalizedMessage(), throwable);
        
        if( streamWriter != null ) {
            logQueue.postRunnable(new LogWorker(dateFormat.format(Long.valueOf(System.currentTimeMillis()))) {
                        
                @Override
                public void run() {
                    try {
                        warning_write(dateString, pid, tid, tag, null, throwable);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    /**
     * The field initializers run when the worker is constructed, which happens on the thread that
     * logged, so tid names that thread rather than the queue thread; subclasses override the empty
     * run to perform the write.
     */
    protected  class LogWorker implements Runnable {
        public String dateString;
        public int pid = getPID();
        public int tid = getTID();
        
        protected LogWorker(String dateString)
        {
            this.dateString = dateString;
        }

        public void run() {
        }
    };
    
	/**
	 * A thread with its own Looper whose Handler runs posted work one item at a time, in post
	 * order; the thread starts as soon as it is constructed.
	 */
	public class DispatchQueue extends Thread {
		/**
		 * Set on the queue thread and read on callers' threads; volatile makes the assignment
		 * visible, and syncLatch guarantees it has happened before any read.
		 */
		private volatile Handler handler = null;
		private CountDownLatch syncLatch = new CountDownLatch(1);

		public DispatchQueue(final String threadName) {
			setName(threadName);
			start();
		}

		/**
		 * Removes the runnable only if it is still pending; one that is already running or
		 * finished is not affected.
		 */
		public void cancelRunnable(Runnable runnable) {
			try {
				syncLatch.await();
				handler.removeCallbacks(runnable);
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		public void cleanupQueue() {
			try {
				syncLatch.await();
				// A null token matches everything, so all pending runnables and messages are
				// dropped.
				handler.removeCallbacksAndMessages(null);
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * Empty hook that receives the messages sent through sendMessage; subclasses override it.
		 */
		public void handleMessage(Message inputMessage) {
		}

		public void postRunnable(Runnable runnable) {
			postRunnable(runnable, 0L);
		}

		public void postRunnable(Runnable runnable, long delay) {
			try {
				// Blocks until run has created the handler; after the first countDown it returns
				// at once. An interrupt while waiting is caught and reported through FileLog.e,
				// and the runnable is then not posted.
				syncLatch.await();
				if (delay <= 0) {
					handler.post(runnable);
				} else {
					handler.postDelayed(runnable, delay);
				}
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}

		/**
		 * Handler() with no Looper argument binds to this thread's Looper, prepared just before,
		 * so posted work runs here. The latch is released only once the handler exists, and loop
		 * then blocks for the life of the thread.
		 */
		public void run() {
			Looper.prepare();
			handler = new Handler() {
				public void handleMessage(Message msg) {
					DispatchQueue.this.handleMessage(msg);
				}
			};
			syncLatch.countDown();
			Looper.loop();
		}

		/**
		 * delay is in milliseconds; zero or a negative value sends the message at once.
		 */
		public void sendMessage(Message msg, int delay) {
			try {
				syncLatch.await();
				if (delay <= 0) {
					handler.sendMessage(msg);
				} else {
					handler.sendMessageDelayed(msg, delay);
				}
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e);
			}
		}
	}

    /**
     * Each entry is formatted as "time pid-tid D/tag: text". With a message, it writes one
     * prefixed line, plus the throwable's toString on an unprefixed line if one is given. With
     * only a throwable, it writes a prefixed line for the throwable and one prefixed line per
     * stack frame. With neither, it writes nothing and skips the flush. For example, pid 4210, tid
     * 4215, tag Net and message timeout give "<time> 4210-4215 D/Net: timeout".
     */
    private void debug_write(String dateString, int pid, int tid, String tag, String message, Throwable throwable) throws IOException {
        if( message != null ) {
            String str = dateString + " " + pid + "-" + tid + " D/" + tag + ": " + message + "\n";
            streamWriter.write(str);
            if (throwable != null) {
                streamWriter.write(throwable.toString() + "\n");
            }
                
        } else if( throwable != null ) {
            streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + throwable + "\n");
            StackTraceElement[] stack = throwable.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + stack[i] + "\n");
            }
        } else {
            return;
        }
        
        // Flushing after each entry keeps the file current if the process is killed before the
        // writer is closed.
        streamWriter.flush();
    }
    
	/**
	 * Same layout and cases as debug_write, with the E/ level marker.
	 */
	private void error_write (String dateString, int pid, int tid, String tag, String message, Throwable throwable) throws IOException {
		if( message != null ) {
			String str = dateString + " " + pid + "-" + tid + " E/" + tag + ": " + message + "\n";
			streamWriter.write(str);
			if (throwable != null) {
				streamWriter.write(throwable.toString() + "\n");
			}
			
		} else if( throwable != null ) {
		    streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + throwable + "\n");
			StackTraceElement[] stack = throwable.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + stack[i] + "\n");
			}
		} else {
		    return;
		}
		
		streamWriter.flush();
	}

	/**
	 * Same layout and cases as debug_write, with the W/ level marker.
	 */
	private void warning_write(String dateString, int pid, int tid, String tag, String message, Throwable throwable) throws IOException {
        if( message != null ) {
            String str = dateString + " " + pid + "-" + tid + " W/" + tag + ": " + message + "\n";
            streamWriter.write(str);
            if (throwable != null) {
                streamWriter.write(throwable.toString() + "\n");
            }
            
        } else if( throwable != null ) {
            streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + throwable + "\n");
            StackTraceElement[] stack = throwable.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + stack[i] + "\n");
            }
        } else {
            return;
        }
        
        streamWriter.flush();
    }
}
