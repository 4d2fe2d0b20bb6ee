/*
 * Describes the plain-text audit lines that AuditLayout recognises, giving each an event type, a
 * display name and a full-line regex. AuditLayout tries the constants in reverse declaration order
 * and keeps the first whole-message match. It copies only the named groups whose names are also
 * its field keys. The display names are also keys in AuditLayout.SEVERITY_BY_EVENT_NAME.
 */
package ru.briledex.cef;

import java.util.regex.Pattern;

public enum AuditEvent {

    /**
     * suser is the new owner, minus the last character, which the trailing dot consumes.
     */
    APP_OWNER_UPDATED("app_owner_updated",
            "Owner of application updated",
            Pattern.compile("(?<msg>^Successfully updated the owner of application ((?!from).*) from ((?!to).*) to (?<suser>.*).$)")),

    /**
     * Pipe form: suser and eventName stop before the next ' |', and msg keeps everything from
     * Target on. For 'Initiator : admin | Action : Login | Target : t | Data : d | Result :
     * Success' this gives eventName 'Login'.
     */
    COMMON_ACTION_RESULT("action",
            "Common action result",
            Pattern.compile("^Initiator : (?<suser>[^|]*) \\| Action : (?<eventName>[^|]*) \\| (?<msg>Target : ([^|]*) \\| Data : ([^|]*) \\| Result : (.*)$)")),

    /**
     * The lookahead only tests the start of the Outcome value, so 'Outcome=Failure Error=x'
     * matches here too. COMMON_ACTION_ERROR is declared later, so it is tried first and claims
     * such lines.
     */
    COMMON_ACTION_OUTCOME("action",
            "Common action outcome",
            Pattern.compile("^Initiator=(?<suser>(?! Action).*) Action=(?<eventName>(?! Target).*) (?<msg>Target=((?! Data).*) Data=((?! Outcome).*) Outcome=((?!Error=).*)$)")),

    COMMON_ACTION_ERROR("action",
            "Common action error",
            Pattern.compile("^Initiator=(?<suser>(?! Action).*) Action=(?<eventName>(?! Target).*) (?<msg>Target=((?! Data).*) Data=((?! Outcome).*) Outcome=Failure Error=(.*)$)")),

    COMMON_ACTION_CLAIMS("action",
            "Common action claims",
            Pattern.compile("^Initiator : (?<suser>[^|]*) \\| Action : (?<eventName>[^|]*) \\| (?<msg>Target : ([^|]*) \\| Claims : (.*)$)")),

    /**
     * Matches one fixed sentence and captures only msg, so the event name comes from the constant.
     */
    SIGN_WRAPPING_ATTACK("attack",
            "Possible Signature Wrapping Attack",
            Pattern.compile("(?<msg>^Signature do not confirm to SAML signature profile. Possible XML Signature Wrapping  (?<eventType>Attack)!$)")),

    /**
     * The end lookahead tests only its first position, so a trailing ' delegated by ...' would be
     * swallowed. LOGGED_OUT_DELEGATED is declared after this constant, so it is tried first.
     */
    LOGGED_OUT("auth",
            "Logged out",
            Pattern.compile("(?<msg>^\'(?<suser>(?!@).*)@((?! ).*) \\[((?!]).*)]\' logged out at (?<end>((?! delegated).*))$)")),

    LOGGED_OUT_DELEGATED("auth",
            "Logged out",
            Pattern.compile("(?<msg>^\'(?<suser>(?!@).*)@((?! ).*) \\[((?!]).*)]\' logged out at (?<end>((?! delegated).*)) delegated by (.*)$)")),

    LOGIN_FAILED("auth",
            "Unauthorized login attempt",
            Pattern.compile("(?<msg>^Login failed\\. Unauthorized login attempt \'(?<suser>(?!\\[).*)\\[((?!]).*)]\' at (?<end>.*)$)")),

    /**
     * For "'u@d [x]' logged in at T", suser is 'u' and end is 'T'. A line with ' from IP address
     * ...' would also match, which is why LOGIN_FROM_IP is declared later.
     */
    LOGIN("auth",
            "Login success",
            Pattern.compile("(?<msg>^\'(?<suser>[^@]*)@([^ ]*) \\[((?!]).*)]\' logged in at (?<end>.*)$)")),

    LOGIN_NULL_DOMAIN("auth",
            "Null domain login attempt",
            Pattern.compile("(?<msg>^User with null domain tried to login\\.$)")),

    LOGIN_FROM_IP("auth",
            "Login success from ip",
            Pattern.compile("(?<msg>^\'(?<suser>(?!@).*)@((?! ).*) \\[((?!]).*)]\' logged in at (?<end>(?! from).*) from IP address (?<shost>.*)$)")),

    JMX_AUTHENTICATED("auth",
            "User authenticated to JMX",
            Pattern.compile("(?<msg>^User (?<suser>(?! successfully).*) successfully authenticated to perform JMX operations\\.$)")),

    JMX_AUTHORIZED("auth",
            "User authorized to JMX",
            Pattern.compile("(?<msg>^User : (?<suser>(?! successfully).*) successfully authorized to perform JMX operations\\.$)")),

    JMX_UNAUTHORIZED("auth",
            "Unauthorized access attempt to JMX",
            Pattern.compile("(?<msg>^Unauthorized access attempt to JMX operation\\. $)")),

    USER_NOT_AUTHORIZED("auth",
            "Unauthorized attempt to read the resource",
            Pattern.compile("(?<msg>^User (?<suser>(?! is).*) is not authorized to read the resource (.*)$)")),

    /**
     * Both CSRF constants share one event name and so one severity entry.
     */
    CSRF_ATTACK_WITH_HEADER("attack",
            "Possible CSRF attack",
            Pattern.compile("(?<msg>^Possible CSRF attack. Refer header : (.*)$)")),

    CSRF_ATTACK_WITHOUT_HEADER("attack",
            "Possible CSRF attack",
            Pattern.compile("(?<msg>^Possible CSRF attack. Request to '([^']*)' does not have a Referer header$)")),

    /**
     * Declared last, so it is tried before all others: any line containing 'Threat detected in'
     * becomes this event.
     */
    THREAT_ATTACK("attack",
            "Threat detected",
            Pattern.compile("(?<msg>^(.*)Threat detected in (.*)$)"));

    private final Pattern pattern;

    private final String eventName;

    private final String eventType;

    AuditEvent(String eventType, String eventName, Pattern pattern) {
        this.eventType = eventType;
        this.eventName = eventName;
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventType() {
        return eventType;
    }
}
