/*
 * Runs HTTP load tests, either over the rows of a loaded data plan or against a single URL, and
 * turns the collected timings into per-label and total statistics. The setters return this so
 * configuration can be chained; loadPlan fills the rows and substitutes ${name} placeholders
 * before execute runs. execute submits one worker per row per loop to a fixed pool, waits on a
 * shared counter and latch, and reads response times, error counts, sizes and error bodies from
 * the HttpRequester collector. It then builds one SummaryStats per label plus a TOTAL line, prints
 * a summary, writes an .xls workbook and a JUnit XML file, and exits with status 1 when any 90th
 * percentile exceeds the threshold. Workers reach failureCounts, extraHeaders and the collector
 * directly, which is why those fields are package-visible.
 */
package com.lorronor.stats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collect request time and generate summary statistics
 */
public final class StatsReporter {

    /**
     * The 13 titles are in the same order as cells 0 to 12 of each spreadsheet row and the values
     * of each console line, and their count drives the header and autosize loops.
     */
    private final String[] headers = { "Label", "# Samples", "Average", "Median", "90%",
            "95%", "99%", "Minimum", "Maximum", "Error %", "Throughput", "Received Bytes/Sec", "Test Failure" };
    // the last row title in Excel report 
    private String totalLabel = "TOTAL";
    // the threshold of Request time
    // if the 90 percentile time exceeds this value, the test will be treated as fail
    // the default value is to disable it
    private long threshold = Long.MAX_VALUE;
    // the number of threads of concurrent requests
    private int threads = 1;
    // the number of loops to execute request
    private int loops = 1;
    // the collector of request metrics
    HttpRequester collector = new HttpRequester();
    // the thread pool of requests, scheduled by number of threads
    private ExecutorService executor;
    // test dataset
    private ArrayList rows;
    // the hashtable will collect all metrics by label
    private Hashtable<String, SummaryStats> statsByLabel = null;
    // hashtable <label, number of failures> collect the failure count of verifications
    Hashtable failureCounts = new Hashtable<String, Integer>();
    // the result output file in Excel format
    private String outputFile = "result.xls";
    // test plan name, used as the JUnit suite name
    private String testName = null;
    // the extra headers merged into the HEADER of each data plan row
    Map extraHeaders = null;
    // the url of the standalone request
    String url = null;
    // the request headers of the standalone request
    Map requestHeaders = null;
    // the body of POST
    byte[] postBody = null;

    // the dataset keywords
    private final String URL_KEY = "URL";
    /**
     * Plan rows are grouped by this column's value: the collector keys its results by it and both
     * reports list one entry per row label.
     */
    private final String LABEL_KEY = "LABEL";
    private final String POST_KEY = "POST";
    private final String HEADER_KEY = "HEADER";
    private final String VERIFY_KEY = "VERIFY";

    public StatsReporter() {}

    public final StatsReporter setThreads(int threads) {
        // Zero or a negative count exits here; otherwise the value sizes the pool and also
        // multiplies every throughput figure computed in execute.
        if (threads <= 0) {
            System.out.println("Number of threads is invalid: " + threads);
            System.exit(1);
        }

        this.threads = threads;

        return this;
    }

    /**
     * Compared with the 90th percentile of every label and of the TOTAL line; the Long.MAX_VALUE
     * default means no value can exceed it.
     */
    public final StatsReporter setThreshold(long threshold) {
        this.threshold = threshold;

        return this;
    }

    /**
     * Not checked: with no plan loaded, a negative count makes the CountDownLatch in execute throw
     * IllegalArgumentException, and zero submits no jobs at all.
     */
    public final StatsReporter setLoops(int loops) {
        this.loops = loops;

        return this;
    }

    public final StatsReporter setUrl(String url) {
        try {
            // The URI is built only to check its syntax and then discarded; a malformed URL prints
            // the parser message and exits with status 1.
            new URI(url);
        } catch (URISyntaxException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }

        // In standalone mode this string is also the label: execute looks up response times under
        // it and both reports use it as the row name.
        this.url = url;

        return this;
    }

    public final StatsReporter setRequestHeaders(Hashtable headers) {
        this.requestHeaders = headers;

        return this;
    }

    /**
     * SampleWorker merges these only into rows whose HEADER is non-blank, and it does so after the
     * row's own headers, so on a duplicate key the value here wins.
     */
    public final StatsReporter setExtraHeaders(Hashtable headers) {
        this.extraHeaders = headers;

        return this;
    }

    public final StatsReporter setPostBody(byte[] body) {
        this.postBody = body;

        return this;
    }

    /**
     * Used twice: resolved against the working directory for the workbook, and with its last
     * extension replaced by -junit.xml for the JUnit file, so result.xls gives result-junit.xml.
     */
    public final StatsReporter setOutputFile(String outputFile) {
        this.outputFile = outputFile;

        return this;
    }
 
    // sleep for t milliseconds
    private static void pause(long t) {
        // An interrupt is swallowed, so the caller just wakes early and keeps polling; the
        // thread's interrupt status stays cleared.
        try {
            // Every caller passes 5000 ms, so each polling loop that calls it checks at that
            // interval.
            Thread.sleep(t);
        }
        catch (InterruptedException ignored) { }
    }

    // load the test plan file and substitute the variables
    public final StatsReporter loadPlan(String conf) {
        // The plan path itself becomes the JUnit suite name; without a plan the suite is named
        // Standalone.
        testName = conf;
        TestDataLoader loader = new TestDataLoader();

        try {
            // A read failure prints the message and exits with status 1, so rows is never left
            // half-loaded for execute.
            loader.loadRows(conf);
            rows = loader.getRows();

            // Lazy group: captures the shortest name between ${ and }. For a URL /users/${id} and
            // a row with ID = 42 the result is /users/42, since the name is upper-cased before the
            // lookup.
            Pattern p = Pattern.compile("\\$\\{(.+?)\\}");

            rows.forEach((row) -> {
                // substitute template variables
                String text = (String) ((Hashtable) row).get(URL_KEY);
                Matcher m = p.matcher(text);
                while (m.find()) {
                    String key = m.group(1);
                    String val = null;
                    // Names with no matching column stay as literal ${...} text. Values are
                    // URL-encoded as UTF-8, so a space becomes a plus sign.
                    if ((val = (String) ((Hashtable) row).get(key.toUpperCase()))!= null) {
                        val = URLEncoder.encode(val, StandardCharsets.UTF_8);
                        // String.replace swaps every occurrence, so a placeholder used twice is
                        // filled in one pass; the matcher still walks the unmodified text and
                        // later finds of the same name change nothing more.
                        text = text.replace("${" + key + "}", val);
                        ((Hashtable) row).put(URL_KEY, text);
                    }
                }

                // substitute template variables
                String content = null;
                // The POST body is substituted only when non-blank, using the same form-style
                // encoding as the URL.
                if ((content = (String) ((Hashtable) row).get(POST_KEY)) != null && content.trim().length() > 0) {
                    m = p.matcher(content);
                    while (m.find()) {
                        String key = m.group(1);
                        String val = null;
                        if ((val = (String) ((Hashtable) row).get(key.toUpperCase())) != null) {
                            val = URLEncoder.encode(val, StandardCharsets.UTF_8);
                            content = content.replace("${" + key + "}", val);
                            ((Hashtable) row).put(POST_KEY, content);
                        }
                    }
                }
            });
        } catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }

        return this;
    }

    // execute the test
    public final void execute() {
        // Both the verification failures and the collector are cleared before any job is
        // submitted, so a repeated execute reports only its own run.
        failureCounts.clear();
        collector.reset();

        // A new pool per run, sized by threads; it is shut down once all jobs have been counted.
        executor = Executors.newFixedThreadPool(threads);
        AtomicInteger counter = new AtomicInteger(0);
        // The next multiple of 1000 finished jobs at which an interim summary is printed.
        int messageCount = 1;
        CountDownLatch latch;

        // set the latch for current running jobs
        if (rows != null) {
            // One count per submitted job: each loop submits one job per plan row, or one
            // standalone request; for example 3 loops over 4 rows gives 12.
            latch = new CountDownLatch(loops * rows.size());
        } else {
            latch = new CountDownLatch(loops);
        }

        // All jobs are queued up front and the pool runs at most threads of them at once; across
        // loops the same row Hashtable is handed to several workers.
        for (int i = 0 ; i < loops; i++ ) {
            if (rows != null) {
                rows.forEach( (row) -> {
                    SampleWorker worker = new SampleWorker(this, (Hashtable) row, latch, counter);
                    executor.execute(worker);
                });
            } else {
                RequestTask worker = new RequestTask(this, latch, counter);
                executor.execute(worker);
            }
        }
   
        // test if all workers are done
        boolean running = false;
        // Workers add one to counter in their finally block, so the count reaches the job total on
        // failures too.
        if (rows != null) {
            running = counter.get() < loops * rows.size();
        } else {
            running = counter.get() < loops;
        }

        // wait for all jobs, printing an interim summary every 1000 requests
        while(running) {
            // Prints only inside a window of threads counts above each multiple of 1000: with 8
            // threads the first summary appears when the counter reads 1000 to 1008. Outside the
            // window the loop sleeps 5 s.
            if (counter.get() >= messageCount * 1000 && counter.get() <= messageCount * 1000 + threads) {
                synchronized(counter) {
                    messageCount++;
                    System.out.println("");
                    printSummary();
                }
            } else {
                // After a summary the loop skips the sleep and re-checks at once; messageCount has
                // moved on, so the same window does not match again.
                pause(5000);
            }
            
            if (rows != null) {
                running = counter.get() < loops * rows.size();
            } else {
                running = counter.get() < loops;
            }
        }

        // ensure all http requests are done even for asynchronous requests.
        try {
            // make sure all workers are down
            latch.await();

            // make sure any async request is over
            for (int i = 0; i < 12; i++) {
                // Up to 12 passes of 5 s, so at most 60 s more waiting. getErrorCounts().size()
                // counts labels that have errors, not individual errors, and is added to the
                // finished-job count.
                if (rows != null) {
                    // test if asynchronous requests still running
                    running = collector.getErrorCounts().size() + counter.get() < rows.size() * loops;
                } else {
                    // In the standalone mode, response times are read under the url as the label,
                    // and there are none when every request failed.
                    running = collector.getErrorCounts().size() + ((ArrayList) collector.getResponseTimes().getOrDefault(url, new ArrayList())).size() < loops;
                }
                // Stops early once the sum reaches the expected number of requests.
                if (!running) {
                    // break the for loop
                    break;
                } else {
                    // pause for 5 seconds
                    pause(5000);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is only printed; the statistics are still built from whatever
            // the collector holds.
            e.printStackTrace();
        }

        System.out.println("");

        // No new jobs are accepted; the call does not wait for running ones.
        executor.shutdown();

        // Replaced rather than cleared, so from here printSummary and the reports see only this
        // run's statistics.
        statsByLabel = new Hashtable();

        // get response time metrics
        Hashtable responseTimes = collector.getResponseTimes();
        // get error count
        Hashtable errorCounts = collector.getErrorCounts();
        // get response bodies size
        Hashtable responseSizes = collector.getResponseSizes();

        // failures totals verification mismatches, samples counts timings, total sums them, and
        // failed sums error counts across labels.
        int failures = 0;
        long samples = 0;
        long total = 0L;
        long failed = 0L;
        ArrayList bytesArray = new ArrayList();
        ArrayList allValues = new ArrayList<Long>();
        // iterate the metrics
        for (Enumeration labels = responseTimes.keys(); labels.hasMoreElements(); ) {
            String label = (String) labels.nextElement();
            // Only labels with recorded timings are visited, so a label that only produced errors
            // contributes nothing to any total.
            ArrayList values = (ArrayList) responseTimes.get(label);

            allValues.addAll(values);

            samples += values.size();

            // The label's summed response time; with total below it is divided by 1000 to get
            // seconds.
            long time = (long) values.stream().reduce(0L, (x, y) -> (long) x + (long) y); 

            total += time;

            if (errorCounts.get(label) != null) {
                failed += (Integer) errorCounts.get(label); 
            }

            // sort the time values
            values.sort((Comparator<Long>) (t1, t2) -> t1.compareTo(t2));

            // Expects the collector to keep a size list for every label that has timings.
            ArrayList bytes = (ArrayList) responseSizes.get(label);

            long bodySize = (long) bytes.stream().reduce(0L, (x, y) -> (long) x + (long) y);

            bytesArray.add(bodySize);

            SummaryStats row = new SummaryStats();
            row.label = label;
            row.samples = values.size();
            // Integer division truncates: 1001 ms over 2 samples gives 500.
            row.average = (int) (time / values.size());
            // Percentiles are taken at index floor(n * p) of the sorted list. With 10 samples the
            // median is index 5 (the sixth smallest) and 90%, 95% and 99% all land on index 9, the
            // maximum; with one sample every figure is that value.
            row.median = (long) values.get((int) (values.size() * 0.5));
            row.percentile90 = (long) values.get((int) (values.size() * 0.9));
            row.percentile95 = (long) values.get((int) (values.size() * 0.95));
            row.percentile99 = (long) values.get((int) (values.size() * 0.99));
            row.min = (long) values.get(0);
            row.max = (long) values.get(values.size() - 1);

            if (errorCounts.get(label) == null) {
                row.errorPercent = 0;
            } else {
                // Errors over all attempts of the label: 3 errors and 97 timed requests give 3 /
                // 100 * 100 = 3.00.
                row.errorPercent = ((float) (int) errorCounts.get(label) / (float) (values.size() + (int) errorCounts.get(label))) * 100;
            }

            // Verification mismatches come from the workers; at most one per request is recorded.
            if (failureCounts.get(label) == null) {
                row.failureCount = 0;
            } else {
                row.failureCount = (int) failureCounts.get(label);
                failures += (int) failureCounts.get(label);
            }

            statsByLabel.put(label, row);
        }

        // The TOTAL line exists only when at least one timing was recorded; otherwise the reports
        // carry headers only.
        if (samples != 0) {
            SummaryStats totalLine = new SummaryStats();
            allValues.sort((Comparator<Long>) (t1, t2) -> t1.compareTo(t2));
            totalLine.label = totalLabel;
            totalLine.samples = samples;
            totalLine.average = (int) (total / samples);
            totalLine.median = (long) allValues.get((int) (allValues.size() * 0.5));
            totalLine.percentile90 = (long) allValues.get((int) (allValues.size() * 0.9));
            totalLine.percentile95 = (long) allValues.get((int) (allValues.size() * 0.95));
            totalLine.percentile99 = (long) allValues.get((int) (allValues.size() * 0.99));
            totalLine.min = (long) allValues.get(0);
            totalLine.max = (long) allValues.get(allValues.size() - 1);
            // Same formula as per label, over all timings plus every counted error.
            totalLine.errorPercent = (float) failed / (float) (allValues.size() + failed) * 100;
            // Treats the summed time as spread evenly over threads: 100 samples totalling 50,000
            // ms with 4 threads give 100 / 50 * 4 = 8 per second.
            totalLine.throughput = (float) samples / ((float) total / 1000) * threads;

            long bytes = (long) bytesArray.stream().reduce(0L, (x, y) -> (long) x + (long) y);
            // bytes per second
            totalLine.receivedBytesPerSec = (float) bytes / ((float) total / 1000) * threads;
            totalLine.failureCount = failures;

            // consolidate the throughput
            for (Enumeration labels = statsByLabel.keys(); labels.hasMoreElements(); ) {
                String key = (String) labels.nextElement();
                SummaryStats row = statsByLabel.get(key);
                // Estimates elapsed time as the label's average times the overall sample count.
                // With 20 samples averaging 200 ms, 100 samples overall and 4 threads: 20 / (200 *
                // 100 / 1000) * 4 = 4 per second.
                row.throughput = (float) row.samples / (row.average * (float)samples / 1000) * threads;
                long bodySize = (long) ((ArrayList) responseSizes.get(key)).stream().reduce(0L, (x, y) -> (long) x + (long) y);
                // Each label's bytes are divided by the overall summed time, not the label's own
                // time.
                row.receivedBytesPerSec = (float) bodySize / ((float) total / 1000) * threads;
            }

            // Added after the loop so the consolidation above does not overwrite the TOTAL
            // figures.
            statsByLabel.put(totalLabel, totalLine);
        }

        // Printed after the rebuild, so this summary holds the final figures.
        printSummary();

        // generate Excel spreadsheet to output.
        HSSFWorkbook wb = new HSSFWorkbook();
        // These two widths are provisional; the autosize loop below resets every column.
        Sheet sheet = wb.createSheet("Performance");
        sheet.setColumnWidth(0, 6000);
        sheet.setColumnWidth(1, 4000);

        // first row
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        HSSFFont font = wb.createFont();
        font.setFontName("Arial");
        style.setFont(font);
        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < headers.length; i++) {
            Cell c = headerRow.createCell(i);
            c.setCellStyle(style);
            c.setCellValue(headers[i]);
        }

        // Plan order, then TOTAL; a label shared by several plan rows is written once per such
        // row.
        ArrayList rowsLabels = new ArrayList();
        if (rows != null) {
            rows.forEach((row) -> {
                rowsLabels.add(((Hashtable) row).get(LABEL_KEY));
            });
        } else {
            rowsLabels.add(url);
        }
        rowsLabels.add(totalLabel);

        // the cell style in right
        CellStyle rightStyle = wb.createCellStyle();
        rightStyle.setWrapText(true);
        rightStyle.setAlignment(HorizontalAlignment.RIGHT);

        // the cell style in left
        CellStyle leftStyle = wb.createCellStyle();
        leftStyle.setWrapText(true);
        leftStyle.setAlignment(HorizontalAlignment.LEFT);

        // data rows
        int rowIndex = 1;
        for(String key: (ArrayList<String>)rowsLabels) {
            // Labels with no statistics are skipped, so data rows stay contiguous from row 1.
            if (statsByLabel.get(key) == null) {
                continue;
            }

            Row row = sheet.createRow(rowIndex++);
            Cell cell = row.createCell(0);
            cell.setCellValue(statsByLabel.get(key).label);
            cell.setCellStyle(leftStyle);
            cell = row.createCell(1);
            cell.setCellValue(statsByLabel.get(key).samples);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(2);
            cell.setCellValue(statsByLabel.get(key).average);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(3);
            cell.setCellValue(statsByLabel.get(key).median);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(4);
            cell.setCellValue(statsByLabel.get(key).percentile90);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(5);
            cell.setCellValue(statsByLabel.get(key).percentile95);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(6);
            cell.setCellValue(statsByLabel.get(key).percentile99);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(7);
            cell.setCellValue(statsByLabel.get(key).min);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(8);
            cell.setCellValue(statsByLabel.get(key).max);
            cell.setCellStyle(rightStyle);
            cell = row.createCell(9);
            // Stored as formatted text, so the error cell is a string, not a number.
            cell.setCellValue(String.format("%.2f", statsByLabel.get(key).errorPercent));
            cell.setCellStyle(rightStyle);
            cell = row.createCell(10);
            cell.setCellStyle(rightStyle);
            // Slow labels switch to a per-minute figure: 0.5 per second is written as 30.00/min.
            if (statsByLabel.get(key).throughput < 1) {
                // less than one per second, show per minute
                cell.setCellValue(String.format("%.2f", statsByLabel.get(key).throughput * 60) + "/min");
            } else {
                cell.setCellValue(String.format("%.2f", statsByLabel.get(key).throughput) + "/sec");
            }
            cell = row.createCell(11);
            cell.setCellStyle(rightStyle);
            cell.setCellValue(String.format("%.2f", statsByLabel.get(key).receivedBytesPerSec));
            cell = row.createCell(12);
            cell.setCellStyle(rightStyle);
            cell.setCellValue(statsByLabel.get(key).failureCount);
        }

        // widen each auto-sized column by a fixed padding
        float scale = 79.988205F / 7.0017F;
        // floor(79.988205 / 7.0017 * 256) = 2924, and half of it, 1462, is added to each width in
        // 1/256-character units.
        int pixelBuffer = (int)Math.floor(scale * 256);  

        for (int i = 0; i < headers.length; i++) {
            // Run after all data rows exist so each width fits the longest value.
            sheet.autoSizeColumn(i);
            sheet.setColumnWidth(i, sheet.getColumnWidth(i) + pixelBuffer / 2);
        }

        // output to file
        String filePath = "";
        File currentDirectory = new File(".");
        String fn = currentDirectory.getAbsolutePath();
        // getAbsolutePath of "." ends in the dot, for example /work/.; dropping that character and
        // appending gives /work/result.xls.
        filePath = fn.substring(0, fn.length() - 1) + outputFile;
        // The stream is closed by try-with-resources; a write failure is only printed and the
        // JUnit file is still attempted.
        try (FileOutputStream output = new FileOutputStream(filePath)) {
            wb.write(output);
            wb.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // write xml report for Junit
        try {
            // Any XML failure is printed and does not stop the threshold check below.
            writeJUnitXml();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (statsByLabel == null) {
            System.out.println("There's no statistics");
            System.exit(1);
        }

        // Atomic holder because the lambda below cannot assign a local variable.
        AtomicBoolean result = new AtomicBoolean(true);
        StringBuilder buf = new StringBuilder();

        // judge if it is timeout
        statsByLabel.forEach((label, row) -> {
             // Strictly greater: a 90th percentile equal to the threshold passes. Every label is
             // checked, TOTAL included, before one exit with status 1.
             if (row.percentile90 > threshold) {
                 // the request time took too long
                 buf.append(label + " - 90% Request time exceeds threshold: " + threshold).append(System.lineSeparator());
                 result.set(false);
             }
        });

        if (!result.get()) {
            System.out.println("Performance Error:");
            System.out.println(buf.toString());
            System.exit(1);
        }
    }

    // print the time stats
    private void printSummary() {
        System.out.print("Errors: ");
        // The error bodies map decides between No errors and a listing of each label with its
        // body.
        if (collector.getErrorBodies().size() == 0) {
            System.out.println("No errors");
        } else {
            System.out.println();
            printErrors();
        }

        System.out.println("*****************" + System.lineSeparator());

        StringBuilder buf = new StringBuilder();
        Arrays.stream(headers).forEach((col) -> {
            buf.append(col);
            buf.append(", ");
        });
        // Removes the comma of the final ", ", leaving a trailing space before the line break.
        buf.deleteCharAt(buf.length() - 2);
        buf.append("\n");

        ArrayList rowsLabels = new ArrayList();
        if (rows != null) {
            rows.forEach((row) -> {
                rowsLabels.add(((Hashtable) row).get(LABEL_KEY));
            });
        } else {
            rowsLabels.add(url);
        }
        rowsLabels.add(totalLabel);

        // Same row order as the spreadsheet; during interim summaries the table is still the
        // previous run's, or null on the first run.
        rowsLabels.forEach((key) -> {
            // no stats yet during the first run
            if (statsByLabel == null || statsByLabel.get(key) == null) return;

            buf.append((String)key).append(", ");
            buf.append(statsByLabel.get(key).samples).append(", ");
            buf.append(statsByLabel.get(key).average).append(", ");
            buf.append(statsByLabel.get(key).median).append(", ");
            buf.append(statsByLabel.get(key).percentile90).append(", ");
            buf.append(statsByLabel.get(key).percentile95).append(", ");
            buf.append(statsByLabel.get(key).percentile99).append(", ");
            buf.append(statsByLabel.get(key).min).append(", ");
            buf.append(statsByLabel.get(key).max).append(", ");
            buf.append(String.format("%.2f", statsByLabel.get(key).errorPercent)).append("%, ");
            if (statsByLabel.get(key).throughput < 1) {
                // less than one per second, show per minute
                buf.append(String.format("%.2f", statsByLabel.get(key).throughput * 60)).append("/min, ");
            } else {
                buf.append(String.format("%.2f", statsByLabel.get(key).throughput)).append("/sec, ");
            }
            buf.append(String.format("%.2f", statsByLabel.get(key).receivedBytesPerSec)).append(", ");
            buf.append(statsByLabel.get(key).failureCount).append("\n");
        });

        System.out.println(buf.toString());
    }
    // print error bodies
    private void printErrors() {
        // One line per label as label - body.
        collector.getErrorBodies().forEach((key, val) -> {
            System.out.println(key + " - " + val);
        });
    }

    // write xml report to Junit
    private void writeJUnitXml() throws Exception {
        // Builds testsuites > testsuite > one testcase per plan label, or one for the URL in
        // standalone mode.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder  = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();

        Element rootElement = document.createElement("testsuite");

        ArrayList rowsLabels = new ArrayList();
        if (rows != null) {
            rows.forEach((row) -> {
                rowsLabels.add(((Hashtable) row).get(LABEL_KEY));
            });
        } else {
            rowsLabels.add(url);
        }

        Hashtable bodies = collector.getErrorBodies();
        int failures = 0;
        int errors = 0;
        // time is the label's maximum response time as a float, so 1234 becomes 1234.0; labels
        // without statistics get 0.0.
        for(String label: (ArrayList<String>)rowsLabels) {
            float time = 0F;
            if (statsByLabel.get(label) != null) {
                time = statsByLabel.get(label).max;
            }

            Element testcase = document.createElement("testcase");
            testcase.setAttribute("name", label);
            testcase.setAttribute("time", String.valueOf(time));
            // failures and errors count test cases, not requests: a label with 50 mismatches adds
            // one failure.
            if (failureCounts.get(label) != null) {
                Element failure = document.createElement("failure");
                failure.setAttribute("message", "regular expression verification mismatch");
                testcase.appendChild(failure);
                failures++;
            }
            if (bodies.get(label) != null) {
                Element error = document.createElement("error");
                // The label's error body is placed in a CDATA section under the error element.
                error.appendChild(document.createCDATASection((String) bodies.get(label)));
                testcase.appendChild(error);
                errors++;
            }
            rootElement.appendChild(testcase);
        }

        if (testName == null) {
            rootElement.setAttribute("name", "Standalone");
        } else {
            rootElement.setAttribute("name", testName);
        }
        // One test per plan row, or exactly one in standalone mode.
        rootElement.setAttribute("tests", String.valueOf(rowsLabels.size()));
        rootElement.setAttribute("failures", String.valueOf(failures));
        rootElement.setAttribute("errors", String.valueOf(errors));
        rootElement.setAttribute("time", String.valueOf(collector.getTotalTime()));

        Element testsuites = document.createElement("testsuites");
        testsuites.setAttribute("name", "Request Metric");
        testsuites.setAttribute("tests", String.valueOf(rowsLabels.size()));
        testsuites.setAttribute("failures", String.valueOf(failures));
        testsuites.setAttribute("errors", String.valueOf(errors));
        testsuites.setAttribute("time", String.valueOf(collector.getTotalTime()));
        testsuites.appendChild(rootElement);
        document.appendChild(testsuites);

        // Only the last dot is cut: out/result.xls gives out/result-junit.xml, and a name without
        // a dot just gets the suffix. Unlike the workbook, the name is not joined to the working
        // directory path by hand.
        String fileName = outputFile;
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            fileName = fileName.substring(0, index);
        }

        fileName = fileName + "-junit.xml";
        FileOutputStream output = new FileOutputStream(fileName);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(document);
        StreamResult streamResult = new StreamResult(output);

        transformer.transform(source, streamResult);
        output.close();
    }

    public final boolean isConfigured() {
        // True once setUrl or loadPlan has supplied a target; when both are set, execute uses the
        // plan rows.
        if (url == null && rows == null) {
            return false;
        }

        return true;
    }
}
