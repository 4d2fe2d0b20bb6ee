/*
 * Turns a log message into a CEF line or a flat field map. A message is first matched against the
 * AuditEvent patterns and, only if that yields nothing, read as a JSON object. The collected
 * fields are escaped and the extension string is assembled. Missing header values are then taken
 * from DEFAULTS, and severity is chosen by event name. The finished map either fills the ${...}
 * placeholders of the configured pattern or is returned as is.
 */
package ru.briledex.cef;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.util.Strings;

public class AuditLayout extends AbstractStringLayout {

    public static final String CEF_VERSION = "cefVersion";

    public static final String VENDOR = "vendor";

    public static final String PRODUCT = "product";

    public static final String VERSION = "version";

    public static final String EVENT_TYPE = "typ";

    public static final String EVENT_NAME = "eventName";

    public static final String SEVERITY = "severity";

    /**
     * Header keys come before extension keys in ALL_FIELDS. During regex extraction, a captured
     * eventName is therefore stored before any extension group and is not overwritten by the
     * constant's display name.
     */
    public static final List<String> HEADER_FIELDS = Arrays.asList(CEF_VERSION, VENDOR, PRODUCT, VERSION, EVENT_TYPE, EVENT_NAME, SEVERITY);

    public static final String EXTENSION = "extension";

    public static final String EXT_SRC = "src";

    public static final String EXT_DST = "dst";

    public static final String EXT_SHOST = "shost";

    public static final String EXT_SUID = "suid";

    public static final String EXT_SOURCE_USER_NAME = "suser";

    public static final String EXT_MSG = "msg";

    public static final String EXT_END = "end";

    /**
     * This order is also the order of key=value pairs in the extension string.
     */
    public static final List<String> EXT_FIELDS = Arrays.asList(EXT_SRC, EXT_DST, EXT_SHOST, EXT_SUID, EXT_SOURCE_USER_NAME, EXT_MSG, EXT_END);

    public static final List<String> ALL_FIELDS = Stream.concat(HEADER_FIELDS.stream(), EXT_FIELDS.stream()).collect(Collectors.toList());

    /**
     * The map is static and addOverrides writes into it, so overrides from one layout apply to
     * every AuditLayout instance. SEVERITY has no entry here and is always set by enhance.
     */
    public static final Map<String, String> DEFAULTS = new HashMap<String, String>() {
        {
            put(CEF_VERSION, "0");
            put(VENDOR, "ACMEVENDOR");
            put(PRODUCT, "ENTAXY");
            put(VERSION, "1.11.0");
            put(EVENT_TYPE, "common");
            put(EVENT_NAME, "common event");
            put(EXT_SRC, "");
            put(EXT_DST, "");
            put(EXT_SHOST, "");
            put(EXT_SUID, "");
            put(EXT_SOURCE_USER_NAME, "");
            put(EXT_MSG, "");
            put(EXT_END, "");
        }
    };

    /**
     * Keys are compared through eventEquals, which ignores case and non-word characters. A name
     * with no matching key gets severity "3".
     */
    public static final Map<String, String> SEVERITY_BY_EVENT_NAME = new HashMap<String, String>() {
        {
            put("Add-User", "6");
            put("Delete-User", "8");
            put("Delete-User-Claim-Values", "8");
            put("Delete-User-Claim-Value", "8");
            put("Disable user account", "8");
            put("Enable user account", "6");
            put("bulk_user_import", "6");
            put("Remove local user account association with federated account", "6");
            put("Change-Password-by-User", "6");
            put("Change-Password-by-Administrator", "6");
            put("Login", "6");
            put("Login success", "6");
            put("LoginStepSuccess", "6");
            put("Login success from ip", "6");
            put("Unauthorized login attempt", "8");
            put("Null domain login attempt", "8");
            put("User authenticated to JMX", "6");
            put("User authorized to JMX", "6");
            put("Unauthorized access attempt to JMX", "8");
            put("Unauthorized attempt to read the resource", "8");
            put("DELETED", "8");
            put("PRODUCT_DELETED", "8");
            put("APIPRODUCT_DELETED", "8");
            put("APPLICATION_DELETED", "8");
            put("SUBSCRIPTION_DELETED", "8");
            put("Owner of application updated", "6");
            put("Possible Signature Wrapping Attack", "9");
            put("Possible CSRF attack", "9");
            put("Delete-Role", "8");
            put("delete", "8");
            put("Add-Role", "3");
            put("Update-Role-Name", "3");
            put("Update-Users-of-Role", "3");
            put("Update-Roles-of-User", "3");
            put("Threat detected", "9");
        }
    };

    /**
     * Becomes e.g. 'CEF:0|V|P|1|auth|Login success|6|suser=u msg=... end=1700000000000' once
     * StrSubstitutor fills each ${key} from the field map.
     */
    public static final String CEF_FORMAT = "CEF:${"
            + CEF_VERSION + "}|${"
            + VENDOR + "}|${"
            + PRODUCT + "}|${"
            + VERSION + "}|${"
            + EVENT_TYPE + "}|${"
            + EVENT_NAME + "}|${"
            + SEVERITY + "}|${"
            + EXTENSION + "}";

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final String pattern;

    public static final String ANY_NOT_WORD_SYMBOLS = "\\W";

    public AuditLayout(String pattern) {
        super(StandardCharsets.UTF_8);
        this.pattern = pattern;
    }

    public static AuditLayout createLayout(String pattern) {
        return new AuditLayout(pattern);
    }

    /**
     * Returns null when the event or its message is null. Otherwise returns the converted text
     * with a line separator.
     */
    @Override
    public String toSerializable(LogEvent logEvent) {
        return Optional.ofNullable(logEvent)
                .map(LogEvent::getMessage)
                .map(Message::getFormattedMessage)
                .map(this::convert)
                .orElse(null);
    }

    /**
     * Gives an empty map for a null event or message, and also when nothing could be parsed.
     */
    public Map<String, String> jsonMap(LogEvent logEvent) {
        return Optional.ofNullable(logEvent)
                .map(LogEvent::getMessage)
                .map(Message::getFormattedMessage)
                .map(this::asMap)
                .orElse(Collections.emptyMap());
    }

    /**
     * The order matters: the extension is built from escaped values, and prepareHeader must run
     * before enhance. Otherwise enhance would read a null event name and could not set severity
     * after the header defaults. An unparsed message leaves the map empty and skips all
     * preparation.
     */
    private Map<String, String> asMap(String message) {
        Map<String, String> allFields = new HashMap<>();
        parseByRegexp(message, allFields);
        if (allFields.isEmpty()) {
            parseByJackson(message, allFields);
        }
        if (!allFields.isEmpty()) {
            prepareAllFields(allFields);
            prepareExtension(allFields);
            prepareHeader(allFields);
            enhance(allFields);
        }
        return allFields;
    }

    /**
     * An unparsed message is passed through unchanged, still with a line separator added.
     */
    private String convert(String message) {

        Map<String, String> allFields = asMap(message);
        if (!allFields.isEmpty()) {
            message = StrSubstitutor.replace(pattern, allFields);
        }
        return message + Strings.LINE_SEPARATOR;
    }

    private void prepareAllFields(Map<String, String> allFields) {
        ALL_FIELDS.forEach(field -> {
            String value = allFields.get(field);
            if (Objects.nonNull(value) && !value.isEmpty()) {
                // Header values get only '|' escaped, since that character separates CEF header
                // fields.
                if (HEADER_FIELDS.contains(field)) {
                    // Escaping characters in header values
                    value = value.replace("|", "\\|");
                }
                // Backslashes are doubled before '=' is escaped, so the added escapes are not
                // doubled again: 'a=b\c' becomes 'a\=b\\c'. Newlines become spaces.
                if (EXT_FIELDS.contains(field)) {
                    // Escaping characters in extension values
                    value = value.replace("\\", "\\\\")
                            .replace("=", "\\=")
                            .replaceAll("\\n", " ");
                }
                if (field.equals(EXT_SRC)) {
                    value = DnsResolver.tryResolve(value);
                }
                allFields.put(field, value);
            }
        });
    }

    /**
     * The captured end value is ignored; end is always the current epoch milliseconds and always
     * closes the string. trim drops the trailing space only when end is absent, which never
     * happens here.
     */
    private void prepareExtension(Map<String, String> allFields) {
        StringBuilder extension = new StringBuilder();
        EXT_FIELDS.stream()
                .filter(f -> !f.equals(EXT_END))
                .forEach(key -> {
                    String value = allFields.get(key);
                    if (Objects.nonNull(value) && !value.isEmpty()) {
                        extension.append(key).append("=").append(value).append(" ");
                    }
                });
        extension.append(EXT_END).append("=").append(ZonedDateTime.now().toInstant().toEpochMilli());
        allFields.put(EXTENSION, extension.toString().trim());
    }

    private void prepareHeader(Map<String, String> allFields) {
        HEADER_FIELDS.forEach(s -> {
            // A header value already in the map wins; otherwise the DEFAULTS entry is used, which
            // is null for SEVERITY.
            String value = Optional.ofNullable(allFields.get(s)).orElse(DEFAULTS.get(s));
            allFields.put(s, value);
        });
    }

    private void enhance(Map<String, String> allFields) {
        String eventName = allFields.get(EVENT_NAME);

        // A matching key also replaces the event name with its canonical spelling. JSON action
        // 'login' arrives as 'LOGIN', matches key 'Login', is renamed to 'Login' and gets severity
        // "6".
        String severity = SEVERITY_BY_EVENT_NAME.keySet().stream()
                .filter(s -> eventEquals(eventName, s))
                .findFirst()
                .map(s -> {
                    allFields.put(EVENT_NAME, s);
                    return s;
                })
                .map(SEVERITY_BY_EVENT_NAME::get)
                .orElse("3");
        allFields.put(SEVERITY, severity);

        // eventName still holds the value read before renaming. For a Login event, msg text
        // decides severity: '... Result : Failed' lowercases to contain 'result : failed' and
        // gives "8".
        if (eventEquals(eventName, "Login") && Objects.nonNull(allFields.get(EXT_MSG))) {
            String msg = allFields.get(EXT_MSG).toLowerCase();

            if (msg.contains("result : success")) {
                allFields.put(SEVERITY, "6");
            } else if (msg.contains("result : failed")) {
                allFields.put(SEVERITY, "8");
            }

        }
    }

    /**
     * Both sides lose every non-word character and are upper-cased: 'Delete-User' becomes
     * 'DELETEUSER'. Two nulls compare equal.
     */
    private boolean eventEquals(String left, String right) {
        if (left != null) {
            left = left.replaceAll(ANY_NOT_WORD_SYMBOLS, "");
            left = left.toUpperCase();
        }
        if (right != null) {
            right = right.replaceAll(ANY_NOT_WORD_SYMBOLS, "");
            right = right.toUpperCase();
        }

        return Objects.equals(left, right);
    }

    /**
     * Text that is not JSON raises an IOException, which leaves the map empty. A JSON value that
     * is not an object adds nothing either.
     */
    private void parseByJackson(String message, Map<String, String> reqFields) {
        try {
            JsonNode jsonNode = objectMapper.readTree(message);
            if (jsonNode.isObject()) {
                String typ = Optional.ofNullable(jsonNode.get("typ")).map(JsonNode::asText).orElse("");
                String action = Optional.ofNullable(jsonNode.get("action")).map(JsonNode::asText).orElse("");

                // typ 'application' with action 'deleted' becomes 'application_deleted', stored as
                // 'APPLICATION_DELETED', which matches a severity key. typ 'api' leaves the action
                // unprefixed. An action without typ leaves the type at its default.
                if (!typ.isEmpty() && !action.isEmpty()) {
                    reqFields.put(EVENT_TYPE, "API");
                    if (!typ.equalsIgnoreCase("api")) {
                        action = typ + "_" + action;
                    }
                }
                if (!action.isEmpty()) {
                    reqFields.put(EVENT_NAME, action.toUpperCase());
                }

                Optional.ofNullable(jsonNode.get("performedBy"))
                        .map(JsonNode::asText)
                        .ifPresent(s -> reqFields.put(EXT_SOURCE_USER_NAME, s));

                // info is kept as its JSON text, so nested objects survive as one string.
                Optional.ofNullable(jsonNode.get("info"))
                        .map(JsonNode::toString)
                        .ifPresent(s -> reqFields.put(EXT_MSG, s));
            }
        } catch (IOException ignore) {
        }
    }


    /**
     * Swaps the array in place from both ends toward the middle. Null or empty input is left
     * untouched.
     */
    public static void reverse(Object[] input) {
        if (input == null || input.length == 0) {
            return;
        }
        int i = 0;
        int j = input.length - 1;
        while (j > i) {
            Object tmp = input[j];
            input[j] = input[i];
            input[i] = tmp;
            j--;
            i++;
        }
    }

    private void parseByRegexp(String message, Map<String, String> allFields) {
        AuditEvent[] values = AuditEvent.values();
        // events declared later are tried first
        reverse(values);
        for (AuditEvent auditEvent : values) {
            Matcher matcher = auditEvent.getPattern().matcher(message);
            if (matcher.matches()) {
                // Each field name is tried as a group name. A pattern without that group throws
                // IllegalArgumentException, which is caught and leaves the value empty.
                ALL_FIELDS.forEach(field -> {
                    String value = "";
                    try {
                        value = matcher.group(field);
                    } catch (IllegalArgumentException ignore) {
                    }
                    if (!value.isEmpty()) {
                        allFields.put(field, value);
                        // The type is set on every non-empty capture. The display name is used
                        // only when no eventName group has already filled the field.
                        allFields.put(EVENT_TYPE, auditEvent.getEventType());
                        if (Strings.isEmpty(allFields.get(EVENT_NAME))) {
                            allFields.put(EVENT_NAME, auditEvent.getEventName());
                        }
                    }
                    if (allFields.containsKey(EXT_SRC)) {
                        allFields.replace(EXT_SRC, DnsResolver.tryResolve(allFields.get(EXT_SRC)));
                    }
                });
                // Only the first matching pattern contributes fields.
                break;
            }
        }
    }

    /**
     * Writes into the static DEFAULTS map shared by all instances.
     */
    public void addOverrides(Map<String, String> override) {
        DEFAULTS.putAll(override);
    }

}
