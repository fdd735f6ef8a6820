package com.lorronor.stats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Collects statistics per name across calls until reset. Response times in ms and body sizes in
 * bytes are kept as lists of Long, error responses as an Integer count plus the latest body.
 */
public final class HttpRequester
{

  /**
   * User agent string
   */
  private final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36";

  /**
   * Response times
   */
  private Hashtable responseTimes;
  
  /**
   * Error response count
   */
  private Hashtable errorCounts;
  
  /**
   * Sizes of the response body
   */
  private Hashtable responseSizes;

  /**
   * Bodies of the error responses
   */
  private Hashtable errorBodies;
    
  /**
   * Total test plan time
   */
  private long totalTime;
  
  /**
   * Public constructor
   */
  public HttpRequester()
  {
    this.responseTimes = new Hashtable();
    this.errorCounts = new Hashtable();
    this.responseSizes = new Hashtable();
    this.errorBodies = new Hashtable();
    this.totalTime = 0;
  }
  
   /**
   * Method to get the test method response times
   *
   * @return Hashtable of response times
   */
  public final Hashtable getResponseTimes()
  {
    // The live table is returned, so the holder sees later requests and reset.
    return this.responseTimes;
  }

  /**
   * Method to get the test method error counts
   *
   * @return Hashtable of error counts
   */
  public final Hashtable getErrorCounts()
  {
    return this.errorCounts;
  }

  /**
   * Method to get the test method response byte sizes
   *
   * @return Hashtable of response sizes
   */
  public final Hashtable getResponseSizes()
  {
    return this.responseSizes;
  }  

  /**
   * Method to get the test method error response bodies
   *
   * @return Hashtable of error body response messages
   */
  public final Hashtable getErrorBodies()
  {
    return this.errorBodies;
  }  
  
  /**
   * Method to get the total test plan execution time
   * 
   * @return the total time in milliseconds
   */
  public final long getTotalTime()
  {
    return this.totalTime;
  }
  
  /**
   * Reset the object for additional use
   */
  public final void reset()
  {
    this.responseTimes.clear();
    this.errorCounts.clear();
    this.responseSizes.clear();
    this.errorBodies.clear();
    this.totalTime = 0;
  }
  
  
  /**
   * Method to send http or https method and read stats
   *
   * @param method the HTTP method to use
   * @param url the request url
   * @param name the key the statistics are stored under, defaults to the url
   * @param postBody byte array for POST method data
   * @param headers map of request header key/value pairs
   * @return byte[] response
   * @throws IOException when the request cannot be sent or its response read
   */
  public final byte[] sendRequest(HttpMethod method, String url, String name, byte[] postBody, Map headers) throws IOException
  {
    byte[] buffer = new byte[8192];
    
    try
    {
      if (name == null)
      {
        name = url;
      }
      
      // Setup the connection 
      final URL target = new URL(url);
      final HttpURLConnection conn = (HttpURLConnection)target.openConnection();
      conn.setRequestMethod(method.getName());
      
      // Send user agent and accept all
      conn.setRequestProperty("User-Agent", this.userAgent);
      conn.setRequestProperty("Accept", "*/*");      
      
      // Iterate headers and place request properties onto the connection
      if (headers != null)
      {
        // These headers are set after User-Agent and Accept and can replace them. Keys and values
        // must be Strings, or the cast fails with ClassCastException.
        headers.forEach((BiConsumer<String, String>) conn::setRequestProperty);
      }
      
      // Set last connection properties
      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      
      // Temporary input buffer
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      // Start timing the request
      final long start = System.currentTimeMillis();
      
      // If post method send data in request body
      if (method == HttpMethod.POST)
      {
        // Timing has already started, so sending the body is counted. postBody must not be null
        // for POST.
        final OutputStream os = conn.getOutputStream();
        os.write(postBody);
        os.close();
      }
      
      // Receive response data if it exists and place into the buffer
      InputStream is;
      int responseCode = conn.getResponseCode();
      // Statuses below 400 count as successes and are read from the input stream. 400 and above
      // are read from the error stream.
      if (responseCode < 400)
      {
        is = conn.getInputStream();
      }
      else
      {
        is = conn.getErrorStream();
      }

      // Read the input stream into the byte buffer; an error with no body has no stream
      int len;
      while (is != null && (len = is.read(buffer, 0, buffer.length)) > 0)
      {
        bos.write(buffer, 0, len);
      }
      
      // Stop timing
      final long end = System.currentTimeMillis(); 
      
      // The tables are shared by all request threads, so each request records under one lock
      synchronized (this)
      {
        // Capture response errors if status >= 400
        if (responseCode >= 400)
        {
          Integer count = (Integer)this.errorCounts.get(name);
          if (count == null)
          {
              count = 0;
          }
          this.errorCounts.put(name, count + 1);
          // Only the latest error body per name is kept, decoded with the platform default charset.
          this.errorBodies.put(name, new String(bos.toByteArray()));
        }
        else
        {
          // Failed requests add no time or size sample, but every request adds its duration to the
          // total: 120 ms and 80 ms give 200 ms.
          final long responseTime = end - start;
          ArrayList currentResponses = (ArrayList)this.responseTimes.get(name);
          ArrayList currentSizes = (ArrayList)this.responseSizes.get(name);
          // Both lists are only ever stored and cleared together, so a missing time list means the
          // size list is missing too.
          if (currentResponses == null)
          {
            currentResponses = new ArrayList();
            currentSizes = new ArrayList();
          }
          currentResponses.add(responseTime);
          this.responseTimes.put(name, currentResponses);
        
          currentSizes.add((long)bos.size());
          this.responseSizes.put(name, currentSizes);
        }
      
        // Add time
        this.totalTime += (end - start);
      }
      return bos.toByteArray();
    } 
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
    
  }

  /**
   * Rethrow the original exception without declaring it
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is erased at runtime, so checked exceptions leave undeclared. The return type only
    // lets callers write throw.
    throw (T) thrown;
  }
  
}
