package com.lorronor.stats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// sends the request of one dataset row and verifies the response
final class SampleWorker implements Runnable {

    /**
     * Runs the request for one dataset row in one loop iteration.
     */
    private Hashtable row;
    private CountDownLatch latch;
    private AtomicInteger counter;
    private StatsReporter reporter;

    SampleWorker(StatsReporter reporter, Hashtable row, CountDownLatch latch, AtomicInteger counter) {
        this.reporter = reporter;
        this.row = row;
        this.latch = latch;
        this.counter = counter;
    }

    @Override
    public final void run() {
        try {
            String header = (String) row.get("HEADER");
            Map headers = null;
            // HEADER holds a JSON object. The extra headers from the reporter are merged only when
            // the row has its own headers, and they override row keys with the same name.
            if (header != null && header.trim().length() > 0) {
                headers = new Hashtable();
                JSONObject jo = new JSONObject(header);
                for(Iterator keys = jo.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    headers.put(key, jo.getString(key));
                }
                if (reporter.extraHeaders != null) {
                    headers.putAll(reporter.extraHeaders);
                }
            }

            byte[] response;
            String post = (String) row.get("POST");
            if (post != null && post.trim().length() > 0) {
                // The POST body is converted with the platform default charset.
                response = reporter.collector.sendRequest(HttpMethod.POST, (String) row.get("URL"), (String) row.get("LABEL"), post.getBytes(), headers);
            } else {
                response = reporter.collector.sendRequest(HttpMethod.GET, (String) row.get("URL"), (String) row.get("LABEL"), null, headers);
            }

            // Checks VERIFY1, VERIFY2 and so on in order, stopping at the first missing index.
            // With VERIFY1 and VERIFY3 only, VERIFY3 is never checked.
            int i = 1;
            String verification = "VERIFY" + i;
            String regex;
            if ((regex = (String) row.get(verification)) != null) {        
                String body = new String(response, StandardCharsets.UTF_8);
                while(true) {
                    Pattern pt = Pattern.compile(regex);
                    Matcher m = pt.matcher(body);

                    // The first non-matching pattern adds one failure and ends the checks, so each
                    // request adds at most one. Workers share the table, so the count is read and
                    // written under its lock.
                    if (!m.find()) {
                        synchronized (reporter.failureCounts) {
                            Integer count;
                            if ((count = (Integer) reporter.failureCounts.get(row.get("LABEL"))) == null) {
                                reporter.failureCounts.put(row.get("LABEL"), 1);
                            } else {
                                reporter.failureCounts.put(row.get("LABEL"), count.intValue() + 1);
                            }
                        }
                        break;
                    }

                    verification = "VERIFY" + (++i);
                    if ((regex = (String) row.get(verification)) == null) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The latch and the counter move on every outcome, including exceptions, because the
            // reporter's waits count on them. A dot is printed every 10 requests and a line break
            // every 1000.
            latch.countDown();
            int count = counter.addAndGet(1);
            if (count % 10 == 0) {
                System.out.print(".");
            }
            if (count % 1000 == 0) {
                System.out.println("");
            }
        }
    }
}
