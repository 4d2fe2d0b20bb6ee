/*
 * Runs the library end to end through a real log4j context started from a test configuration, logs
 * through one logger and reads back what the CEF and JSON file appenders appended. The context is
 * started once before all tests and stopped after them. Each check counts the lines already in
 * both files before logging, so tests that share the files still find their own output, provided
 * each appender has written its line by the time info returns.
 */
package ru.briledex.cef;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs J1 to J6, run as users run them: log4j loads log4j2-jobs.xml, whose CEFAggregate hands
 * each event to a CEF and a JSON file appender, and the lines they wrote are read back.
 */
class ConfigurationJobsTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final Path CEF = Paths.get("target/test-logs/cef.log");

    private static final Path JSON = Paths.get("target/test-logs/json.log");

    private static final String LOGIN = "'bob@carbon.super [-1234]' logged in at [2024-05-01 10:00:00] from IP address 10.0.0.5";

    /**
     * typ user and action delete give the name USER_DELETE, performedBy gives suser, and info
     * gives msg.
     */
    private static final String AUDIT_JSON = "{\"typ\":\"user\",\"action\":\"delete\",\"performedBy\":\"admin\",\"info\":{\"name\":\"bob\"}}";

    private static final String RECORD_JSON = "{\"isBriledexEvents\":true,\"typ\":\"auth\",\"action\":\"login\","
            + "\"info\":{\"src\":\"localhost\",\"suser\":\"alice\",\"msg\":\"a=b\"}}";

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Shared by all tests; set in start and stopped in stop.
     */
    private static LoggerContext context;

    private static Logger logger;

    @BeforeAll
    static void start() throws URISyntaxException {
        // The context is built directly from the resource, so its configuration is kept apart from
        // the default context's.
        context = startContext("/log4j2-jobs.xml");
        logger = context.getLogger("jobs");
    }

    @AfterAll
    static void stop() {
        context.stop();
    }

    private static LoggerContext startContext(String resource) throws URISyntaxException {
        // getResource returns null for an absent resource, so a missing file fails here with a
        // NullPointerException.
        LoggerContext started = new LoggerContext(resource, null, ConfigurationJobsTest.class.getResource(resource).toURI());
        started.start();
        return started;
    }

    /**
     * Logs the message and returns the line that each child appender wrote for it, or null.
     */
    private static String[] log(String message) throws IOException {
        // These counts mark where this event's output begins; readAllLines throws if a file does
        // not exist yet, so the appenders must create both files when they start.
        int cef = Files.readAllLines(CEF).size();
        int json = Files.readAllLines(JSON).size();
        logger.info(message);
        List<String> cefLines = Files.readAllLines(CEF);
        List<String> jsonLines = Files.readAllLines(JSON);
        // A file with no new line yields null, which is how a dropped event shows up; only the
        // first new line is returned.
        return new String[]{
                cefLines.size() > cef ? cefLines.get(cef) : null,
                jsonLines.size() > json ? jsonLines.get(json) : null};
    }

    private static void assertMatches(String regex, String line) {
        // The line itself serves as the failure message, so a mismatch shows what was written.
        assertTrue(line.matches(regex), line);
    }

    @Test
    void aggregateHandsEventsToEveryChildAndDropsRequestLines() throws IOException {
        String[] written = log("User with null domain tried to login.");
        assertNotNull(written[0]);
        assertNotNull(written[1]);

        // HTTP request lines are dropped before either child writes, so neither file grows.
        for (String request : new String[]{"GET /index.html HTTP/1.1", "POST /login HTTP/1.1"}) {
            written = log(request);
            assertNull(written[0]);
            assertNull(written[1]);
        }
    }

    @Test
    void aggregateWithoutChildrenIsRefused() throws URISyntaxException {
        // A CEFAggregate with no children is not built, so the configuration has no appender named
        // Aggregate, and starting the context does not throw.
        LoggerContext refused = startContext("/log4j2-no-children.xml");
        try {
            assertNull(refused.getConfiguration().getAppender("Aggregate"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave this second context
            // running.
            refused.stop();
        }
    }

    @Test
    void auditTextBecomesCefLine() throws IOException {
        // The header holds vendor TestVendor, product Security, version 2.0, typ auth, the name
        // and severity 6; end is only checked to be digits.
        assertMatches("CEF:1\\|TestVendor\\|Security\\|2\\.0\\|auth\\|Login success from ip\\|6\\|shost=10\\.0\\.0\\.5 suser=bob "
                        + "msg='bob@carbon\\.super \\[-1234]' logged in at \\[2024-05-01 10:00:00] from IP address 10\\.0\\.0\\.5 end=\\d+",
                log(LOGIN)[0]);
        // The pipe in the action is escaped in the header as a\|b, while msg, the text after the
        // initiator, escapes its = signs.
        assertMatches("CEF:1\\|TestVendor\\|Security\\|2\\.0\\|action\\|a\\\\\\|b\\|3\\|suser=admin msg=Target\\\\=t Data\\\\=d Outcome\\\\=Success end=\\d+",
                log("Initiator=admin Action=a|b Target=t Data=d Outcome=Success")[0]);
        // In the pipe-separated form the pipes stay unescaped inside msg, and "add user" becomes
        // Add-User with severity 6.
        assertMatches("CEF:1\\|TestVendor\\|Security\\|2\\.0\\|action\\|Add-User\\|6\\|suser=admin msg=Target : bob \\| Data : \\{} \\| Result : Success end=\\d+",
                log("Initiator : admin | Action : add user | Target : bob | Data : {} | Result : Success")[0]);
    }

    @Test
    void auditJsonBecomesCefLine() throws IOException {
        // info is written back into msg as compact JSON text, under type API with severity 3.
        assertMatches("CEF:1\\|TestVendor\\|Security\\|2\\.0\\|API\\|USER_DELETE\\|3\\|suser=admin msg=\\{\"name\":\"bob\"} end=\\d+",
                log(AUDIT_JSON)[0]);
    }

    @Test
    void flaggedJsonBecomesRecordLine() throws IOException {
        // Flagged records use ; as the header separator, severity 0 where the JSON gives none, and
        // a trailing space after end.
        assertMatches("CEF:1;TestVendor;Security;2\\.0;auth;login;0;src=127\\.0\\.0\\.1 suser=alice msg=a\\\\=b end=\\d+ ",
                log(RECORD_JSON)[0]);
        // When info has no src, neither the CEF line nor the JSON line carries a src field.
        String[] noSrc = log("{\"isBriledexEvents\":true,\"typ\":\"auth\",\"action\":\"logout\",\"info\":{\"suser\":\"alice\",\"msg\":\"bye\"}}");
        assertMatches("CEF:1;TestVendor;Security;2\\.0;auth;logout;0;suser=alice msg=bye end=\\d+ ", noSrc[0]);
        assertFalse(noSrc[1].contains("\"src\""), noSrc[1]);
    }

    @Test
    void jsonFormatWritesOneObjectPerLine() throws IOException {
        // The JSON line holds the same derived fields as the CEF header and extensions, keyed by
        // name.
        JsonNode login = mapper.readTree(log(LOGIN)[1]);
        assertEquals("auth", login.get("typ").asText());
        assertEquals("Login success from ip", login.get("eventName").asText());
        assertEquals("6", login.get("severity").asText());
        assertEquals("10.0.0.5", login.get("shost").asText());

        JsonNode audit = mapper.readTree(log(AUDIT_JSON)[1]);
        assertEquals("API", audit.get("typ").asText());
        assertEquals("USER_DELETE", audit.get("eventName").asText());
        assertEquals("admin", audit.get("suser").asText());
        assertEquals("{\"name\":\"bob\"}", audit.get("msg").asText());

        // Flagged records also hold the header defaults such as vendor and cefVersion as keys, and
        // msg keeps a=b unescaped.
        JsonNode record = mapper.readTree(log(RECORD_JSON)[1]);
        assertEquals("TestVendor", record.get("vendor").asText());
        assertEquals("1", record.get("cefVersion").asText());
        assertEquals("login", record.get("action").asText());
        assertEquals("127.0.0.1", record.get("src").asText());
        assertEquals("a=b", record.get("msg").asText());
    }

    @Test
    void unknownMessageGoesOutUnchangedOrEmpty() throws IOException {
        // A message that matches no pattern is written unchanged by the CEF appender and as an
        // empty object by the JSON appender.
        String[] written = log("nothing to see here");
        assertEquals("nothing to see here", written[0]);
        assertEquals("{}", written[1]);
    }
}
