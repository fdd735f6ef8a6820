/*
 * Reads command line switches left to right, passes each value to one StatsReporter through its
 * setters, and then calls execute on it. Switches match without regard to case, and any argument
 * that is not a known switch is skipped. Each switch that takes a value reads the next argument
 * with ++i, so a trailing switch with no value throws ArrayIndexOutOfBoundsException. --help and
 * --version print their text and end the process before any test runs.
 */
package com.lorronor.stats;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Java command line interface for http/https test plans for reporting
 * performance and stability metrics specified in Microsoft Excel format.
 */
public class RequestMetric
{

  /**
   * Display command line switches and exit
   */
  private static void printUsage()
  {
    final StringBuilder result = new StringBuilder();
    final String NEW_LINE = System.lineSeparator();
    result.append(NEW_LINE).append("usage: RequestMetric [options] [arguments]").append(NEW_LINE).append(NEW_LINE);
    result.append("\t--authentication").append(NEW_LINE).append("\t\tHeader request authentication separate from data file").append(NEW_LINE);
    result.append("\t--data").append(NEW_LINE).append("\t\tExcel data driven test case file").append(NEW_LINE);
    result.append("\t--header").append(NEW_LINE).append("\t\tJSON string of key/value pairs for request headers").append(NEW_LINE);
    result.append("\t--help").append(NEW_LINE).append("\t\tList of command line options").append(NEW_LINE);
    result.append("\t--iteration").append(NEW_LINE).append("\t\tNumber of iteration loops (default set to 1)").append(NEW_LINE);
    result.append("\t--output").append(NEW_LINE).append("\t\tExcel statistical result file (default set to result.xls)").append(NEW_LINE);
    result.append("\t--post").append(NEW_LINE).append("\t\tPOST method data if URL is specified (default set to GET method)").append(NEW_LINE);
    result.append("\t--thread").append(NEW_LINE).append("\t\tNumber of concurrent threads executing simultaneously (default set to 1)").append(NEW_LINE);
    result.append("\t--threshold").append(NEW_LINE).append("\t\tThe expected number of milliseconds or less than the 90% performnace mark").append(NEW_LINE);
    result.append("\t--url").append(NEW_LINE).append("\t\tURL to test (not needed if data file is specified)").append(NEW_LINE);
    result.append("\t--version").append(NEW_LINE).append("\t\tApplication version").append(NEW_LINE).append(NEW_LINE);
    result.append("The Excel data input file requires the first line to be a header row with the following column names:").append(NEW_LINE).append(NEW_LINE);
    result.append("\tLABEL: A unique name for each test case row").append(NEW_LINE);
    result.append("\tURL: The URL with optional parameter tokens denoted as ${column_name}").append(NEW_LINE);
    result.append("\tPOST: Post data with optional substitution tokens denoted as ${column_name} (optional)").append(NEW_LINE);
    result.append("\tHEADER: Request header key/value pairs with JSON formatting").append(NEW_LINE);
    result.append("\tVERIFY[n]: A regular expression to test against the response string (optional)").append(NEW_LINE);
    result.append("\t\t[n]: 1..n regular expressions to test, e.g., VERIFY1, VERIFY2, ...VERIFYn ").append(NEW_LINE);
    result.append("\t[VARIABLE]: Optional column names for variable substitutions").append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
    result.append("Copyright - www.statsvendor.example");

    // The text goes to standard output, then the process exits with status 0, so a call to this
    // method never returns.
    System.out.println(result.toString());
    System.exit(0);
  }

  /**
   * Main method
   *
   * @param args command line specific
   */
  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      // With no arguments at all, usage is printed and the process ends here, so the rest of main
      // only runs when at least one argument was given.
      printUsage();
    }

    final StatsReporter reporter = new StatsReporter();

    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equalsIgnoreCase("--help"))
      {
        printUsage();
        System.exit(0);
      }
      else if (args[i].equalsIgnoreCase("--version"))
      {
        System.out.println("1.0.0");
        System.exit(0);
      }
      else if (args[i].equalsIgnoreCase("--thread"))
      {
        // Pre-incrementing i consumes the value, so the loop's own i++ moves to the next switch
        // and the value is never read as a switch; "--thread 4" passes 4, and a non-numeric value
        // throws NumberFormatException.
        reporter.setThreads(Integer.parseInt(args[++i]));
      }
      else if (args[i].equalsIgnoreCase("--iteration"))
      {
        reporter.setLoops(Integer.parseInt(args[++i]));
      }
      else if (args[i].equalsIgnoreCase("--data"))
      {
        reporter.loadPlan(args[++i]);
      }
      else if (args[i].equalsIgnoreCase("--output"))
      {
        reporter.setOutputFile(args[++i]);
      }
      else if (args[i].equalsIgnoreCase("--url"))
      {
        reporter.setUrl(args[++i]);
      }
      else if (args[i].equalsIgnoreCase("--post"))
      {
        // getBytes with no argument encodes the text in the platform default charset.
        reporter.setPostBody(args[++i].getBytes());
      }
      else if (args[i].equalsIgnoreCase("--header"))
      {
        // The value must be a JSON object; for example '{"Accept":"text/plain"}' becomes one table
        // entry mapping Accept to text/plain.
        final JSONObject json = new JSONObject(args[++i]);
        final Hashtable<String, String> table = new Hashtable();
        final Iterator keys = json.keys();
        while (keys.hasNext())
        {
          String currentKey = (String)keys.next();
          table.put(currentKey, json.getString(currentKey));
        }
        reporter.setRequestHeaders(table);
      }
      else if (args[i].equalsIgnoreCase("--authentication"))
      {
        // Parsed the same way as --header, but handed to setExtraHeaders so these headers are kept
        // apart from the data file's headers.
        final JSONObject json = new JSONObject(args[++i]);
        final Hashtable<String, String> table = new Hashtable();
        final Iterator keys = json.keys();
        while (keys.hasNext())
        {
          String currentKey = (String)keys.next();
          table.put(currentKey, json.getString(currentKey));
        }
        reporter.setExtraHeaders(table);
      }
      else if (args[i].equalsIgnoreCase("--threshold"))
      {
        // The value is a number of milliseconds, parsed as a long.
        reporter.setThreshold(Long.parseLong(args[++i]));
      }
    }

    // Exit status 1 tells the shell that configuration failed, unlike the status 0 used for help
    // and version.
    if (!reporter.isConfigured() && args.length > 0)
    {
      System.out.println("Please specify a URL or test data file");
      System.exit(1);
    }

    // Runs only after every argument has been read, so the order of switches on the command line
    // does not change what execute sees.
    reporter.execute();
  }

}
