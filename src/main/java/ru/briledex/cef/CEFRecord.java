/*
 * Turns an event, read from a Jackson JSON tree or filled in through chained setters, into either
 * a delimited CEF-style line or an ordered map. fromJson reads top-level keys plus an "info"
 * object and stores each value as text. asString and asJson feed fields in a fixed order through a
 * Processor. The Processor drops values that are null or blank, so unset or empty fields never
 * appear in output. The end timestamp is fixed when the object is built and is always emitted.
 */
package ru.briledex.cef;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class CEFRecord {
    public static final String EQUALS = "=";
    public static final String SPACE = " ";

    private String type;
    private String performedBy;
    private String action;
    private String src;
    private String dst;
    private String shost;
    private String suid;
    private String suser;
    private String msg;
    private String cs1;
    private String cs1Label;
    private String severity;
    /**
     * Epoch milliseconds taken when the record is constructed, not when it is serialised; it is
     * nonzero in practice, so "end" always passes the Processor's filter.
     */
    private final long end = ZonedDateTime.now().toInstant().toEpochMilli();
    private String outcome;
    private String duser;
    private String spriv;

    public String getSrc() {
        return src;
    }

    public CEFRecord setSrc(String src) {
        this.src = src;
        return this;
    }

    public String getDst() {
        return dst;
    }

    public CEFRecord setDst(String dst) {
        this.dst = dst;
        return this;
    }

    public String getShost() {
        return shost;
    }

    public CEFRecord setShost(String shost) {
        this.shost = shost;
        return this;
    }

    public String getSuid() {
        return suid;
    }

    public CEFRecord setSuid(String suid) {
        this.suid = suid;
        return this;
    }

    public String getSuser() {
        return suser;
    }

    public CEFRecord setSuser(String suser) {
        this.suser = suser;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public CEFRecord setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getCs1() {
        return cs1;
    }

    public CEFRecord setCs1(String cs1) {
        this.cs1 = cs1;
        return this;
    }

    public String getCs1Label() {
        return cs1Label;
    }

    public CEFRecord setCs1Label(String cs1Label) {
        this.cs1Label = cs1Label;
        return this;
    }

    public long getEnd() {
        return end;
    }

    public String getType() {
        return type;
    }

    public CEFRecord setType(String type) {
        this.type = type;
        return this;
    }

    public String getPerformedBy() {
        return performedBy;
    }

    public CEFRecord setPerformedBy(String performedBy) {
        this.performedBy = performedBy;
        return this;
    }

    public String getAction() {
        return action;
    }

    public CEFRecord setAction(String action) {
        this.action = action;
        return this;
    }

    public String getSeverity() {
        return severity;
    }

    public CEFRecord setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    /**
     * jsonNode itself must not be null. A missing key becomes a NullNode, and asText(default) then
     * yields the default. This works one level deep too: with no "info" object, each info field
     * still resolves to "". Severity defaults to "0" rather than "". cs1 and cs1Label are not read
     * here, so they stay null unless set afterwards.
     */
    public static CEFRecord fromJson(final JsonNode jsonNode) {
        String type = safeGet(jsonNode, "typ").asText("");
        String action = safeGet(jsonNode, "action").asText("");
        String performedBy = safeGet(jsonNode, "performedBy").asText("");
        JsonNode info = safeGet(jsonNode, "info");
        String src = safeGet(info, "src").asText("");
        String shost = safeGet(info, "shost").asText("");
        String dst = safeGet(info, "dst").asText("");
        String suid = safeGet(info, "suid").asText("");
        String msg = safeGet(info, "msg").asText("");
        String suser = safeGet(info, "suser").asText("");
        String outcome = safeGet(info, "outcome").asText("");
        String severity = safeGet(info, "severity").asText("0");
        String duser = safeGet(info, "duser").asText("");
        String spriv = safeGet(info, "spriv").asText("");
        return new CEFRecord()
                .setType(type)
                .setAction(action)
                .setPerformedBy(performedBy)
                .setShost(shost)
                .setSrc(src)
                .setDst(dst)
                .setSuid(suid)
                .setMsg(msg)
                .setSuser(suser)
                .setSeverity(severity)
                .setOutcome(outcome)
                .setDuser(duser)
                .setSpriv(spriv);
    }

    /**
     * Returns the shared NullNode instead of null so callers can chain further lookups and asText
     * calls without null checks.
     */
    private static JsonNode safeGet(JsonNode node, String path) {
        JsonNode child = node.get(path);
        if (child == null)
            return NullNode.getInstance();
        else
            return child;
    }

    public String asString(String header, String separator) {
        StringBuilder builder = new StringBuilder(header);
        builder.append(separator).append(type).append(separator).append(action).append(separator).append(severity).append(separator);
        BiConsumer<String, Object> consumer = (key, value) -> builder.append(key).append(EQUALS).append(value).append(SPACE);
        Processor p = new Processor(consumer);
        p.process("src", src)
                .process("dst", dst)
                .process("shost", shost)
                .process("suid", suid)
                .process("suser", suser)
                .process("duser", duser)
                .process("spriv", spriv)
                .process("msg", msg.replaceAll(EQUALS, "\\\\=").replaceAll("\\n", SPACE))
                .process("outcome", outcome)
                .process("end", end);
        return builder.toString();
    }

    /**
     * Starts from a copy of defaults. A record field with the same key overwrites the default
     * value but keeps the default's earlier position, because LinkedHashMap keeps first-insertion
     * order. New keys follow in the order below, and end is stored as a Long.
     */
    public Map<String, ?> asJson(final Map<String, String> defaults) {
        Map<String, Object> data = new LinkedHashMap<>(defaults);
        Processor p = new Processor(data::put);
        p.process("typ", type)
                .process("action", action)
                .process("severity", severity)
                .process("src", src)
                .process("dst", dst)
                .process("shost", shost)
                .process("suid", suid)
                .process("suser", suser)
                .process("duser", duser)
                .process("spriv", spriv)
                .process("msg", msg.replaceAll("\\n", SPACE))
                .process("outcome", outcome)
                .process("cs1", cs1)
                .process("cs1Label", cs1Label)
                .process("end", end);
        return data;
    }

    private <T> void acceptNotEmpty(String key, T value, BiConsumer<String, T> consumer) {
        if (value != null && notEmpty(String.valueOf(value)))
            consumer.accept(key, value);
    }

    public CEFRecord setOutcome(String outcome) {
        this.outcome = outcome;
        return this;
    }

    public String getOutcome() {
        return outcome;
    }

    public CEFRecord setDuser(String duser) {
        this.duser = duser;
        return this;
    }

    public String getDuser() {
        return duser;
    }

    public CEFRecord setSpriv(String spriv) {
        this.spriv = spriv;
        return this;
    }

    public String getSpriv() {
        return spriv;
    }

    /**
     * Helper class for processing NotEmpty values
     */
    static class Processor {
        /**
         * Receives each accepted key and value; in asString it appends text, and in asJson it puts
         * into the map.
         */
        final BiConsumer<String, Object> consumer;

        Processor(BiConsumer<String, Object> consumer) {
            this.consumer = consumer;
        }

        /**
         * Returns this so calls can be chained in the order fields should be emitted.
         */
        public Processor process(String key, Object value) {
            acceptNotEmpty(key, value);
            return this;
        }

        /**
         * Non-string values are checked through String.valueOf, so a number is kept unless its
         * text is blank.
         */
        private <T> void acceptNotEmpty(String key, T value) {
            if (value != null && notEmpty(String.valueOf(value)))
                consumer.accept(key, value);
        }
    }

    /**
     * trim removes leading and trailing characters up to U+0020, so a value of only spaces or
     * newlines counts as empty.
     */
    private static boolean notEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }
}
