/*
 * Starts a loopback HTTP server on a free port, then runs RequestMetric in a separate JVM and
 * checks three things: its console output and exit status, the .xls report under
 * target/runs/<dir>, and the JUnit XML report there. The server's handler records each request in
 * a shared queue, and each test reads back only the requests under its own path prefix. A shared
 * counter sets the /steps delays, so the test that depends on them resets it first. Plans are
 * written as spreadsheets by plan before the run that reads them.
 */
package com.lorronor.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.jxls.builder.xls.AreaCommand;
import org.jxls.common.CellRef;
import org.jxls.common.Context;
import org.jxls.common.Size;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

// runs RequestMetric as its users do, in a child JVM, against a server on 127.0.0.1
@Timeout(180)
class RequestMetricTest {

    // a request as the server got it
    record Seen(String method, String uri, Headers headers, String body) {}

    // a finished run: exit status and console output
    record Run(int status, String output) {}

    /**
     * Created and started once for the whole class; every test sends to it through base.
     */
    private static HttpServer server;
    private static String base;
    /**
     * A concurrent queue because the server's handler adds to it while test code streams over it.
     */
    private static final ConcurrentLinkedQueue<Seen> seen = new ConcurrentLinkedQueue<>();
    /**
     * Counts /steps requests for the whole class; only percentilesAndErrorShare resets it.
     */
    private static final AtomicInteger steps = new AtomicInteger();

    // /bad answers 400 (/bad/empty with no body), /slow waits 50 ms, /steps fails its first request and then waits
    // 0, 100, 200 ... ms; every other path echoes its query and body
    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Keeps the raw, still-encoded path and query, so a test can compare "q=jo+doe"
            // exactly; a request without a query is stored as "path?null".
            seen.add(new Seen(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath() + "?"
                    + exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body));
            String path = exchange.getRequestURI().getPath();
            // Every path under /bad answers 400, which includes both /bad/plan and /bad/empty.
            int status = path.startsWith("/bad") ? 400 : 200;
            try {
                if (path.startsWith("/slow")) {
                    Thread.sleep(50);
                } else if (path.startsWith("/steps")) {
                    // getAndIncrement gives each request its own step, even when requests are
                    // handled concurrently: step 0 answers 500, then steps 1, 2, 3 and 4 wait 0,
                    // 100, 200 and 300 ms.
                    int step = steps.getAndIncrement();
                    if (step == 0) {
                        status = 500;
                    } else {
                        Thread.sleep((step - 1) * 100L);
                    }
                }
            } catch (InterruptedException ignored) { }
            // A missing query prints as "null", so /bad/plan with an empty body answers "refused
            // null ", the text the plan test expects inside CDATA.
            byte[] out = ((status == 200 ? "echo " : "refused ") + exchange.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            boolean empty = path.startsWith("/bad/empty");
            // A length of -1 sends no response body; any other length is sent as a fixed length.
            exchange.sendResponseHeaders(status, empty ? -1 : out.length);
            if (!empty) {
                exchange.getResponseBody().write(out);
            }
            exchange.close();
        });
        server.start();
        // Reads back the port the system assigned at create time.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static List<Seen> seen(String path) {
        // Prefix match on the stored URI, so "/plan" would match both /plan/search and
        // /plan/create; returns a snapshot list.
        return seen.stream().filter(s -> s.uri().startsWith(path)).collect(Collectors.toList());
    }

    // runs the main class in a child JVM whose working directory is target/runs/<dir>
    private static Run run(String dir, String... args) throws Exception {
        // Relative to the test JVM's working directory; result, read and plan use the same
        // target/runs root.
        File work = new File("target/runs/" + dir);
        work.mkdirs();
        // Uses the test JVM's own java binary and class path, so the child finds RequestMetric and
        // its libraries.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RequestMetric.class.getName()));
        command.addAll(List.of(args));
        // Merges stderr into stdout so that usage text, exceptions and errors all land in
        // Run.output.
        Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    // the cells of the result workbook as text, a list per row
    private static List<List<String>> result(String file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // HSSFWorkbook reads only the .xls format, so each report read here must be .xls; only the
        // first sheet is used.
        try (Workbook wb = new HSSFWorkbook(new FileInputStream("target/runs/" + file))) {
            // Gives each cell's text as displayed, such as "20.00" for a formatted number.
            DataFormatter format = new DataFormatter();
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // The row iterator visits only cells that exist, so a list index equals the column
                // number only when the row has no gaps.
                row.forEach(cell -> cells.add(format.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static String read(String file) throws Exception {
        return Files.readString(new File("target/runs/" + file).toPath());
    }

    // writes a plan whose first row is the header, as .xls or .xlsx by the file name
    private static String plan(String dir, String name, String[]... rows) throws Exception {
        // Placed inside the run's working directory, so the child can open it by bare name.
        File file = new File("target/runs/" + dir + "/" + name);
        file.getParentFile().mkdirs();
        // A name ending in .xlsx gets the newer format; any other name gets .xls.
        try (Workbook wb = name.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
                FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet("plan");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A null entry leaves the cell absent, which is how a row has no POST, HEADER
                    // or VERIFY value.
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            wb.write(out);
        }
        // Returns only the name, because the child resolves it against its own working directory.
        return name;
    }

    @Test
    void usageAndVersion() throws Exception {
        // Both no arguments and --help must print the usage and exit with 0.
        for (String[] args : new String[][] { {}, { "--help" } }) {
            Run usage = run("usage", args);
            assertEquals(0, usage.status());
            assertTrue(usage.output().contains("usage: RequestMetric [options] [arguments]"), usage.output());
        }
        Run version = run("usage", "--version");
        assertEquals(0, version.status());
        assertEquals("1.0.0", version.output().trim());
    }

    @Test
    void standaloneGetSendsHeadersAndWritesReports() throws Exception {
        String url = base + "/get";
        Run run = run("get", "--url", url, "--iteration", "6", "--thread", "2", "--header", "{\"X-Token\":\"abc\"}");

        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("Errors: No errors"), run.output());
        // The console summary line for a label starts with the label, then the sample count.
        assertTrue(run.output().contains(url + ", 6, "), run.output());
        List<Seen> got = seen("/get");
        assertEquals(6, got.size());
        got.forEach(s -> {
            assertEquals("GET", s.method());
            assertEquals("abc", s.headers().getFirst("X-Token"));
        });
        // Row 0 is the header, row 1 the label and row 2 TOTAL.
        List<List<String>> rows = result("get/result.xls");
        assertEquals("Label", rows.get(0).get(0));
        assertEquals(List.of(url, "6"), rows.get(1).subList(0, 2));
        assertEquals(List.of("TOTAL", "6"), rows.get(2).subList(0, 2));
        // The JUnit file name comes from the report name: result.xls gives result-junit.xml.
        String junit = read("get/result-junit.xml");
        assertTrue(junit.contains("<testsuite errors=\"0\" failures=\"0\" name=\"Standalone\""), junit);
        assertTrue(junit.contains("<testcase name=\"" + url + "\""), junit);
    }

    @Test
    void standalonePostSendsBody() throws Exception {
        // With no --iteration exactly one request is sent; --output post.xls also names
        // post-junit.xml.
        Run run = run("post", "--url", base + "/post", "--post", "a=1&b=2", "--output", "post.xls");

        assertEquals(0, run.status(), run.output());
        List<Seen> got = seen("/post");
        assertEquals(1, got.size());
        assertEquals("POST", got.get(0).method());
        assertEquals("a=1&b=2", got.get(0).body());
        assertEquals("1", result("post/post.xls").get(1).get(1));
        assertTrue(new File("target/runs/post/post-junit.xml").isFile());
    }

    @Test
    void dataPlanFillsTokensSendsHeadersAndReportsFailuresAndErrors() throws Exception {
        // The user and id columns fill the ${user} and ${id} tokens; in VERIFY1, "\+" matches a
        // literal plus in the echoed query.
        String file = plan("plan", "plan.xlsx",
                new String[] { "LABEL", "URL", "POST", "HEADER", "VERIFY1", "user", "id" },
                new String[] { "search", base + "/plan/search?q=${user}&id=${id}", null, "{\"X-Row\":\"r1\"}", "echo q=jo\\+doe&id=7", "jo doe", "7" },
                new String[] { "create", base + "/plan/create", "name=${user}", null, "no such text", "a&b" },
                new String[] { "broken", base + "/bad/plan", null, null, null, "x" },
                new String[] { "empty", base + "/bad/empty", null, null, null, "x" });
        Run run = run("plan", "--data", file, "--authentication", "{\"Authorization\":\"Bearer t\"}");

        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("broken - refused null"), run.output());
        Seen search = seen("/plan/search").get(0);
        // The space in "jo doe" is form-encoded as "+" before substitution into the URL.
        assertEquals("/plan/search?q=jo+doe&id=7", search.uri());
        assertEquals("r1", search.headers().getFirst("X-Row"));
        assertEquals("Bearer t", search.headers().getFirst("Authorization"));
        Seen create = seen("/plan/create").get(0);
        assertEquals("POST", create.method());
        // The & inside the value is encoded as %26, so it cannot split the form body.
        assertEquals("name=a%26b", create.body());
        assertEquals(1, seen("/bad/plan").size());

        // The two /bad rows produce no report rows, so the sheet has header, search, create and
        // TOTAL: 4 rows.
        List<List<String>> rows = result("plan/result.xls");
        assertEquals(List.of("search", "1"), rows.get(1).subList(0, 2));
        // Column 12 is failureCount: search matched its pattern, while create's "no such text" did
        // not, giving 1.
        assertEquals("0", rows.get(1).get(12));
        assertEquals(List.of("create", "1"), rows.get(2).subList(0, 2));
        assertEquals("1", rows.get(2).get(12));
        assertEquals(List.of("TOTAL", "2"), rows.get(3).subList(0, 2));
        assertEquals(4, rows.size());
        String junit = read("plan/result-junit.xml");
        // Four requests: the two 400 answers count as errors and the one mismatch as a failure.
        assertTrue(junit.contains("<testsuites errors=\"2\" failures=\"1\" name=\"Request Metric\" tests=\"4\""), junit);
        assertTrue(junit.contains("errors=\"2\" failures=\"1\" name=\"" + file + "\" tests=\"4\""), junit);
        assertTrue(junit.contains("<failure message=\"regular expression verification mismatch\"/>"), junit);
        assertTrue(junit.contains("<error><![CDATA[refused null ]]></error>"), junit);
    }

    @Test
    void thresholdFailsAfterReportsAreWritten() throws Exception {
        // /slow takes at least 50 ms, so its 90% time always exceeds a 10 ms threshold.
        Run run = run("threshold", "--url", base + "/slow", "--threshold", "10", "--output", "slow.xls");

        assertEquals(1, run.status(), run.output());
        assertTrue(run.output().contains("Performance Error:"), run.output());
        assertTrue(run.output().contains("TOTAL - 90% Request time exceeds threshold: 10"), run.output());
        assertEquals("1", result("threshold/slow.xls").get(1).get(1));
        assertTrue(new File("target/runs/threshold/slow-junit.xml").isFile());
    }

    @Test
    void mistakesEndTheRunWithStatusOne() throws Exception {
        Run none = run("mistakes", "--iteration", "2");
        assertEquals(1, none.status());
        assertTrue(none.output().contains("Please specify a URL or test data file"), none.output());

        Run threads = run("mistakes", "--thread", "0", "--url", base + "/never");
        assertEquals(1, threads.status());
        assertTrue(threads.output().contains("Number of threads is invalid: 0"), threads.output());

        // A URL with a space and a missing data file both end the run with status 1.
        assertEquals(1, run("mistakes", "--url", "http://127.0.0.1/a b").status());
        assertEquals(1, run("mistakes", "--data", "missing.xlsx").status());
        // The bad thread count stops the run before any request reaches /never.
        assertTrue(seen("/never").isEmpty());
    }

    // a refused request is printed, and the run still ends with the reports of what was answered
    @Test
    void refusedRequestsStillEndWithReports() throws Exception {
        String closed;
        // Binding and then closing a socket yields a local port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        String file = plan("refused", "refused.xlsx",
                new String[] { "LABEL", "URL" },
                new String[] { "good", base + "/refused" },
                new String[] { "closed", closed });
        Run plan = run("refused", "--data", file);

        assertEquals(0, plan.status(), plan.output());
        assertTrue(plan.output().contains("java.net.ConnectException"), plan.output());
        List<List<String>> rows = result("refused/result.xls");
        assertEquals(List.of("good", "1"), rows.get(1).subList(0, 2));
        assertEquals(List.of("TOTAL", "1"), rows.get(2).subList(0, 2));

        Run standalone = run("refused", "--url", closed, "--output", "alone.xls");
        assertEquals(0, standalone.status(), standalone.output());
        assertTrue(standalone.output().contains("java.net.ConnectException"), standalone.output());
        // No request was answered, so the report holds only its header row and the test case time
        // is 0.0.
        assertEquals(1, result("refused/alone.xls").size());
        assertTrue(read("refused/alone-junit.xml").contains("<testcase name=\"" + closed + "\" time=\"0.0\"/>"));
    }

    @Test
    void areaCommandAddsNothing() {
        AreaCommand area = new AreaCommand();
        assertEquals("area", area.getName());
        // With an empty context, applyAt reports that nothing was added.
        assertEquals(Size.ZERO_SIZE, area.applyAt(new CellRef("A1"), new Context()));
    }

    // with one error and four samples taking about 0, 100, 200 and 300 ms, the median is the third
    // time, 90% is the maximum and the error share is 1 of 5
    @Test
    void percentilesAndErrorShare() throws Exception {
        // Resets the shared counter so the first request of this run is the one answered 500.
        steps.set(0);
        Run run = run("steps", "--url", base + "/steps", "--iteration", "5", "--thread", "1");

        assertEquals(0, run.status(), run.output());
        List<String> row = result("steps/result.xls").get(1);
        // The 500 answer is not counted, so 4 samples remain; the columns follow SummaryStats: 3
        // median, 4 90%, 7 min, 8 max, 9 error percent.
        assertEquals("4", row.get(1));
        long median = Long.parseLong(row.get(3));
        // The sorted times are about 0, 100, 200 and 300, and the median is the third, about 200.
        assertTrue(median >= 200 && median < 300, row.toString());
        assertEquals(row.get(8), row.get(4));
        assertTrue(Long.parseLong(row.get(7)) < 100, row.toString());
        // One error out of five requests: 1 / 5 = 20.00 percent.
        assertEquals("20.00", row.get(9));
    }

    // the first pattern that does not match counts once, also when threads fail at once, and the
    // checks stop at the first missing VERIFYn
    @Test
    void verificationsRunInOrderUntilTheFirstGap() throws Exception {
        String file = plan("verify", "verify.xls",
                new String[] { "LABEL", "URL", "VERIFY1", "VERIFY2", "VERIFY3" },
                new String[] { "second", base + "/verify/a", "echo", "nothing", "neither" },
                new String[] { "gap", base + "/verify/b", "echo", null, "nothing" });
        // 500 iterations on 16 threads check that concurrent mismatches are counted once per
        // sample.
        Run run = run("verify", "--data", file, "--iteration", "500", "--thread", "16");

        assertEquals(0, run.status(), run.output());
        List<List<String>> rows = result("verify/result.xls");
        assertEquals(List.of("second", "500"), rows.get(1).subList(0, 2));
        // VERIFY1 matches "echo" but VERIFY2 does not, so each of the 500 samples adds exactly one
        // failure.
        assertEquals("500", rows.get(1).get(12));
        assertEquals(List.of("gap", "500"), rows.get(2).subList(0, 2));
        // VERIFY2 is absent, so VERIFY3 is never checked and no failure is recorded.
        assertEquals("0", rows.get(2).get(12));
    }
}
