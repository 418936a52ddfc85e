/*
 * Provides one shared logger for the process. Each static logX method gets the lazily created
 * singleton and passes it, a fixed level number and the message to the installed callback. The
 * default callback locks on the object it is given and prints the level number, the level's
 * one-letter mark and the message to standard output. const_level_mark maps each level from 0 to
 * 10 to its letter and name, and level_mark_by_lvl turns any int into one of those entries.
 * assign_callback replaces the callback while holding the singleton's monitor, which is the same
 * monitor the default printer locks.
 */
package org.mm.core;

import java.util.TreeMap;

public class mm_logger
{
	/**
	 * Levels run from the most severe (1) to the most verbose (10); 0 is the entry used for any
	 * value outside that range.
	 */
	public final static int MM_LOG_UNKNOW = 0;
	public final static int MM_LOG_FATAL = 1;
	public final static int MM_LOG_CRIT = 2;
	public final static int MM_LOG_ERROR = 3;
	public final static int MM_LOG_ALERT = 4;
	public final static int MM_LOG_WARNING = 5;
	public final static int MM_LOG_NOTICE = 6;
	public final static int MM_LOG_INFO = 7;
	public final static int MM_LOG_TRACE = 8;
	public final static int MM_LOG_DEBUG = 9;
	public final static int MM_LOG_VERBOSE = 10;

	public static class level_mark
	{
		public String m = null;
		public String n = null;

		public level_mark(String _m, String _n)
		{
			m = _m;
			n = _n;
		}
	}

	/**
	 * An anonymous TreeMap subclass fills itself in its instance initializer, so the table is
	 * complete as soon as the class is loaded.
	 */
	public static TreeMap<Integer, level_mark> const_level_mark = new TreeMap<Integer, level_mark>()
	{
		private static final long serialVersionUID = 1L;
		{
			put(MM_LOG_UNKNOW, new level_mark("U", "unknow"));
			put(MM_LOG_FATAL, new level_mark("F", "fatal"));
			put(MM_LOG_CRIT, new level_mark("C", "crit"));
			put(MM_LOG_ERROR, new level_mark("E", "error"));
			put(MM_LOG_ALERT, new level_mark("A", "alert"));
			put(MM_LOG_WARNING, new level_mark("W", "warning"));
			put(MM_LOG_NOTICE, new level_mark("N", "notice"));
			put(MM_LOG_INFO, new level_mark("I", "info"));
			put(MM_LOG_TRACE, new level_mark("T", "trace"));
			put(MM_LOG_DEBUG, new level_mark("D", "debug"));
			put(MM_LOG_VERBOSE, new level_mark("V", "verbose"));
		}
	};

	public static abstract class mm_logger_callback
	{
		public abstract void EventLogger(Object obj, int lvl, String message);
	}

	public static class mm_logger_callback_default extends mm_logger_callback
	{
		public mm_logger_callback_default()
		{
		}

		@Override
		public void EventLogger(Object obj, int lvl, String message)
		{
			// The logX methods pass the singleton here, so threads that log at the same time each
			// print one whole line in turn.
			synchronized (obj)
			{
				level_mark lm = level_mark_by_lvl(lvl);
				// For example, level 5 prints " 5 W message" and level 42 prints " 42 U message",
				// because the raw number is printed and only the mark is looked up.
				System.out.println(" " + lvl + " " + lm.m + " " + message);
			}
		}
	}

	private volatile static mm_logger _instance = null;

	/**
	 * Double-checked locking: because the field is volatile, the second null check under the class
	 * lock sees a fully built logger, so only one is ever created.
	 */
	public static mm_logger instance()
	{
		if (_instance == null)
		{
			synchronized (mm_logger.class)
			{
				if (_instance == null)
					_instance = new mm_logger();
			}
		}
		return _instance;
	}

	public Object obj = null;
	public mm_logger_callback callback = null;

	public mm_logger()
	{
		callback = new mm_logger_callback_default();
	}

	public static void assign_callback(mm_logger_callback_default callback)
	{
		mm_logger g_logger = instance();
		synchronized (g_logger)
		{
			g_logger.callback = callback;
		}
	}

	public static level_mark level_mark_by_lvl(int lvl)
	{
		// Values outside 1..10, including 0 and negatives, fall back to the U entry, so the result
		// is never null.
		return (MM_LOG_FATAL <= lvl && MM_LOG_VERBOSE >= lvl) ? const_level_mark.get(lvl) : const_level_mark.get(MM_LOG_UNKNOW);
	}

	/**
	 * The logX methods differ only in the level constant they pass.
	 */
	public static void logU(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_UNKNOW, message);
	}

	public static void logF(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_FATAL, message);
	}

	public static void logC(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_CRIT, message);
	}

	public static void logE(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_ERROR, message);
	}

	public static void logA(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_ALERT, message);
	}

	public static void logW(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_WARNING, message);
	}

	public static void logN(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_NOTICE, message);
	}

	public static void logI(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_INFO, message);
	}

	public static void logT(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_TRACE, message);
	}

	public static void logD(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_DEBUG, message);
	}

	public static void logV(String message)
	{
		mm_logger g_logger = instance();
		g_logger.callback.EventLogger(g_logger, MM_LOG_VERBOSE, message);
	}
}
