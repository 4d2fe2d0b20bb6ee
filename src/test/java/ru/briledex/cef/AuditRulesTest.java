/*
 * Checks AuditLayout's field extraction without any appender. Each case builds a bare log event
 * that holds only a message, passes it to jsonMap and asserts on the returned field map. The cases
 * cover which AuditEvent pattern is chosen when more than one matches, how severity is picked from
 * the table, the name's spelling and the login result, and how header and extension values are
 * escaped.
 */
package ru.briledex.cef;

import java.util.Map;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules that the jobs rest on: which AuditEvent pattern wins, the severity table and the
 * escaping of header and extension values.
 */
class AuditRulesTest {

    /**
     * Shared by every test; only its jsonMap is called here.
     */
    private final AuditLayout layout = AuditLayout.createLayout(AuditLayout.CEF_FORMAT);

    /**
     * The event has no logger name, level or time set, so every expected field must come from the
     * message text alone.
     */
    private Map<String, String> fields(String message) {
        return layout.jsonMap(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage(message)).build());
    }

    @Test
    void laterDeclaredPatternWins() {
        // The expected name is the variant that carries an IP address; the time goes to end and
        // the address to shost.
        Map<String, String> login = fields("'bob@carbon.super [-1234]' logged in at 10:00 from IP address 10.0.0.5");
        assertEquals("Login success from ip", login.get(AuditLayout.EVENT_NAME));
        assertEquals("10:00", login.get(AuditLayout.EXT_END));
        assertEquals("10.0.0.5", login.get(AuditLayout.EXT_SHOST));

        // The trailing "delegated by admin" still leaves the name Logged out, with the time taken
        // as end.
        Map<String, String> loggedOut = fields("'bob@carbon.super [-1234]' logged out at 10:00 delegated by admin");
        assertEquals("Logged out", loggedOut.get(AuditLayout.EVENT_NAME));
        assertEquals("10:00", loggedOut.get(AuditLayout.EXT_END));

        // Both action patterns yield the same fields, so the order is read off the declarations
        String failure = "Initiator=admin Action=delete Target=t Data=d Outcome=Failure Error=denied";
        assertTrue(AuditEvent.COMMON_ACTION_ERROR.getPattern().matcher(failure).matches());
        assertTrue(AuditEvent.COMMON_ACTION_ERROR.ordinal() > AuditEvent.COMMON_ACTION_OUTCOME.ordinal());
        // Without an Error part and with a Success outcome, the error pattern does not match.
        assertFalse(AuditEvent.COMMON_ACTION_ERROR.getPattern().matcher("Initiator=admin Action=delete Target=t Data=d Outcome=Success").matches());
    }

    @Test
    void severityComesFromTableSpellingAndLoginResult() {
        // The action text "delete user" is spelled Delete-User as the name, and the table gives it
        // 8.
        Map<String, String> deleteUser = fields("Initiator : admin | Action : delete user | Target : bob | Data : {} | Result : Success");
        assertEquals("Delete-User", deleteUser.get(AuditLayout.EVENT_NAME));
        assertEquals("8", deleteUser.get(AuditLayout.SEVERITY));

        // Underscores are word characters, so this name is not "Login success"
        Map<String, String> unknown = fields("{\"typ\":\"login\",\"action\":\"success\"}");
        // typ and action are joined in upper case, so login and success give LOGIN_SUCCESS, which
        // has no table entry, and the severity is 3.
        assertEquals("LOGIN_SUCCESS", unknown.get(AuditLayout.EVENT_NAME));
        assertEquals("3", unknown.get(AuditLayout.SEVERITY));

        // The table gives Login 6; a failed result, in any case, gives 8
        assertEquals("8", fields("Initiator : bob | Action : Login | Target : app | Data : {} | Result : FAILED").get(AuditLayout.SEVERITY));
    }

    @Test
    void headerAndExtensionValuesAreEscaped() {
        // After JSON unescaping, action is x|y and performedBy is a=b, a backslash, c, a newline
        // and d.
        Map<String, String> escaped = fields("{\"typ\":\"api\",\"action\":\"x|y\",\"performedBy\":\"a=b\\\\c\\nd\"}");
        // The name is upper-cased and its pipe escaped with a backslash, so x|y gives X\|Y.
        assertEquals("X\\|Y", escaped.get(AuditLayout.EVENT_NAME));
        // Extension values escape = and backslash and turn the newline into a space, so the value
        // becomes a\=b\\c d.
        assertEquals("a\\=b\\\\c d", escaped.get(AuditLayout.EXT_SOURCE_USER_NAME));
        // The extension string begins with suser, and end follows it directly with no field in
        // between.
        assertTrue(escaped.get(AuditLayout.EXTENSION).startsWith("suser=a\\=b\\\\c d end="));
    }
}
