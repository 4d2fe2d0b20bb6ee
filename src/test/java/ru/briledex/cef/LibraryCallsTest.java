/*
 * Uses AuditLayout and CEFRecord directly, with no log4j configuration. One test formats an event
 * with a caller's own ${field} pattern; the other builds a record with chained setters and checks
 * both its CEF line and its map form.
 */
package ru.briledex.cef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.Strings;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job J7: the classes called directly, as a library.
 */
class LibraryCallsTest {

    @Test
    void auditLayoutFillsCallersOwnPattern() {
        // Each ${name} is replaced by the field of that name taken from the message; all other
        // text is kept as it is.
        AuditLayout layout = AuditLayout.createLayout("${suser} did ${eventName} (${severity})");
        String line = layout.toSerializable(Log4jLogEvent.newBuilder()
                .setMessage(new SimpleMessage("User : bob successfully authorized to perform JMX operations."))
                .build());
        // The JMX message yields suser bob, the name User authorized to JMX and severity 6, and
        // the line ends with the platform line separator.
        assertEquals("bob did User authorized to JMX (6)" + Strings.LINE_SEPARATOR, line);
    }

    @Test
    void recordBuiltWithSettersIsWrittenAsLineAndMap() {
        CEFRecord record = new CEFRecord()
                .setType("auth")
                .setAction("login")
                .setSeverity("6")
                .setSuser("alice")
                .setDst(" ")
                .setMsg("a=b\nc")
                .setCs1("tenant")
                .setCs1Label("org");

        // Unset fields and the blank dst are left out, cs1 and cs1Label appear only in the map,
        // and end, never set here, is read back with getEnd.
        assertEquals("CEF:0|V|P|1|auth|login|6|suser=alice msg=a\\=b c end=" + record.getEnd() + " ",
                record.asString("CEF:0|V|P|1", "|"));

        // Insertion order matters, because the comparison goes through toString.
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("vendor", "V");
        expected.put("typ", "auth");
        expected.put("action", "login");
        expected.put("severity", "6");
        expected.put("suser", "alice");
        expected.put("msg", "a=b c");
        expected.put("cs1", "tenant");
        expected.put("cs1Label", "org");
        expected.put("end", record.getEnd());
        // toString compares the order of the keys too: defaults first
        assertEquals(expected.toString(), record.asJson(Collections.singletonMap("vendor", "V")).toString());
    }
}
