package com.galsavio.android.uvp.player.logger;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Used internally within the UVP Player for logging purposes. When the player is in
 * debug mode the log statements are dispatched to the logcat.
 */
public final class LogManager
{
    // Log severity levels (lowest to highest)
    public final static int VERBOSE = 0;
    /**
     * Levels double as category ids for addCategory/removeCategory. DEBUG has the highest value
     * even though it is listed as a level after ERROR.
     */
    public final static int INFO = 1;
    public final static int WARN = 2;
    public final static int ERROR = 3;
    public final static int DEBUG = 4;

    public static final String APP_NAME_TAG = "applicationName";

    private final static String logTag = LogManager.class.getName();

    /**
     * Created lazily by getInstance and never cleared, so all callers share one category set.
     */
    private static LogManager instance;

    /**
     * Used as a set: each key maps to itself. An empty map means every category is enabled.
     */
    private final Map<Integer, Integer> categories = new HashMap<Integer, Integer>();

    @SuppressLint("UseSparseArrays")
    private LogManager()
    {

    }

    /**
     * Singleton method used to return the one and only shared instance of
     * the log manager (used to provide a set of simple debug utilities)
     * @return LogManager Current single shared instance of the log manager
     */
    public static LogManager getInstance()
    {
        // Creation is guarded by the class lock, so concurrent first calls still produce a single
        // instance.
        synchronized (LogManager.class)
        {
            if (instance == null)
            {
                instance = new LogManager();
            }
        }
        return instance;
    }

    /**
     * Resets the log categories.
     */
    public void reset()
    {
        // With the map empty again, isCategoryEnabled reports every category as enabled.
        categories.clear();
    }

    /**
     * Adds log category(ies).
     * @param enabledCategories
     */
    public void addCategory(Integer... enabledCategories)
    {
        for (int category : enabledCategories)
        {
            if (!categories.containsKey(category))
            {
                categories.put(category, category);
            }
        }
    }

    /**
     * Removes log category(ies).
     * @param disabledCategories
     */
    public void removeCategory(Integer... disabledCategories)
    {
        for (int category : disabledCategories)
        {
            if (isCategoryEnabled(category))
            {
                categories.remove(category);
            }
        }
    }

    /**
     * Determines if specified category(ies) is(are) enabled.
     * @param category
     * @return boolean
     */
    private boolean isCategoryEnabled(int category)
    {
        // No categories registered means no filtering at all.
        if (categories.size() == 0)
        {
            return true;
        }
        for (int cat : categories.keySet())
        {
            if (cat == category)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the sequence of log calls.
     */
    private String buildCallerTrace()
    {
        // Produces up to five comma-separated "method:line" entries, for example
        // "onPrepared:120,prepare:88".
        StringBuilder trace = new StringBuilder();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace != null)
        {
            // Only interested in latest 5
            int count = 0;
            // Starts at index 5, skipping the frames nearest this call, such as getStackTrace and
            // the logging methods themselves.
            for (int i = 5; i < stackTrace.length; i++)
            {
                if (trace.length() > 0)
                {
                    trace.append(",");
                }

                trace.append(Util.concatenate(stackTrace[i].getMethodName(), ":", stackTrace[i].getLineNumber()));

                if (++count == 5)
                {
                    break;
                }
            }
        }

        return trace.toString();
    }

    /**
     * Common call for debug log level and category.
     *
     * @param tag
     * @param message
     */
    public void debug(final String tag, final String message)
    {
        if (UVPAPI.getInstance().isDebugMode() && isCategoryEnabled(DEBUG))
        {
            // The format "level|tag|message|trace" is split on '|' in dispatchLog. A '|' inside
            // tag or message shifts the parts that are read there.
            dispatchLog(Util.concatenate("D|", tag, "|", message, "|", buildCallerTrace()));
        }
    }

    /**
     * Common call for error log level and category.
     *
     * @param tag
     * @param message
     */
    public void error(final String tag, final String message)
    {
        if (UVPAPI.getInstance().isDebugMode() && isCategoryEnabled(ERROR))
        {
            dispatchLog(Util.concatenate("E|", tag, "|", message, "|", buildCallerTrace()));
        }
    }

    /**
     * Common call for warn log level and category.
     *
     * @param tag
     * @param message
     */
    public void warn(final String tag, final String message)
    {
        if (UVPAPI.getInstance().isDebugMode() && isCategoryEnabled(WARN))
        {
            dispatchLog(Util.concatenate("W|", tag, "|", message, "|", buildCallerTrace()));
        }
    }

    /**
     * Common call for info log level and category.
     *
     * @param tag
     * @param message
     */
    public void info(final String tag, final String message)
    {
        if (UVPAPI.getInstance().isDebugMode() && isCategoryEnabled(INFO))
        {
            dispatchLog(Util.concatenate("I|", tag, "|", message, "|", buildCallerTrace()));
        }
    }

    /**
     * Common call for verbose log level and category.
     *
     * @param tag
     * @param message
     */
    public void verbose(final String tag, final String message)
    {
        if (UVPAPI.getInstance().isDebugMode() && isCategoryEnabled(VERBOSE))
        {
            dispatchLog(Util.concatenate("V|", tag, "|", message, "|", buildCallerTrace()));
        }
    }

    /**
     * Parse out the message into tag & log statement and dispatch
     * to the logcat
     *
     * @param message
     */
    private void dispatchLog(final String message)
    {
        if (UVPAPI.getInstance().isDebugMode())
        {
            // parts[0] is the level letter, parts[1] the logcat tag, parts[2] the message and
            // parts[3] the caller trace.
            String[] parts = message.split("\\|");

            // Any unrecognised level letter is silently dropped.
            switch (parts[0])
            {
                case "V":
                    Log.v(parts[1], Util.concatenate(parts[2], " @", parts[3]));
                    break;

                case "E":
                    Log.e(parts[1], Util.concatenate(parts[2], " @", parts[3]));
                    break;

                case "I":
                    Log.i(parts[1], Util.concatenate(parts[2], " @", parts[3]));
                    break;

                case "W":
                    Log.w(parts[1], Util.concatenate(parts[2], " @", parts[3]));
                    break;

                case "D":
                    Log.d(parts[1], Util.concatenate(parts[2], " @", parts[3]));
                    break;
            }
        }
    }
}
