/*
 * Formats log events either as CEF lines or as JSON, using a fixed CEF header built from the
 * plugin attributes. The constructor pushes version, vendor, product and product version into
 * AuditLayout's shared defaults. Those values then also apply to the fallback path. A message
 * falls back to AuditLayout when it is not JSON, is not flagged, or the format is neither 'cef'
 * nor 'json'.
 */
package ru.briledex.cef;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

/**
 * JSON messages whose isBriledexEvents is true are rendered through CEFRecord. Everything else goes
 * through AuditLayout, as CEF text or as a JSON map depending on format.
 */
@Plugin(name = "CEFLayout", category = "Core", elementType = "layout", printObject = true)
public class CEFLayout extends AbstractStringLayout {

    public static final String BRILEDEX_EVENTS = "isBriledexEvents";

    private final String header;

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String separator;

    private final String format;

    /**
     * Copy of the four header overrides, passed to CEFRecord.asJson for JSON output.
     */
    private final Map<String, String> defaults;

    private AuditLayout auditLayout;

    public CEFLayout(String version, String separator, String vendor, String product, String productVersion, String format) {
        super(Charset.defaultCharset());

        this.separator = separator;
        this.format = format;
        // With the default separator this reads 'CEF:0|vendor|product|productVersion'; CEFRecord
        // appends the rest.
        header = new StringBuilder()
                .append("CEF:")
                .append(version)
                .append(separator)
                .append(vendor)
                .append(separator)
                .append(product)
                .append(separator)
                .append(productVersion)
                .toString();

        auditLayout = AuditLayout.createLayout(AuditLayout.CEF_FORMAT);

        Map<String, String> overrides = new HashMap<>();
        overrides.put(AuditLayout.CEF_VERSION, version);
        overrides.put(AuditLayout.VENDOR, vendor);
        overrides.put(AuditLayout.PRODUCT, product);
        overrides.put(AuditLayout.VERSION, productVersion);
        defaults = new LinkedHashMap<>(overrides);
        // This changes the static defaults of AuditLayout, so it affects every AuditLayout, not
        // only the one created here.
        auditLayout.addOverrides(overrides);
    }

    /**
     * Replaces only the fallback formatter. The overrides applied in the constructor stay in
     * AuditLayout's shared defaults.
     */
    void setAuditLayout(AuditLayout layout) {
        this.auditLayout = layout;
    }

    @Override
    public String toSerializable(LogEvent event) {
        String formattedMessage = event.getMessage().getFormattedMessage();
        String result = null;
        // A null message yields null output. A message that fails JSON parsing is caught and sent
        // to the fallback path.
        if (formattedMessage != null) {
            try {
                result = tryProcessBriledexEvent(formattedMessage);
            } catch (IOException ignore) {
            }

            if (result == null) {
                result = tryAlternate(event);
            }
        }
        return result;
    }

    private String tryAlternate(LogEvent event) {
        String result = null;
        // With 'json' an unparsed message becomes '{}' plus newline. Any other format value,
        // including unknown ones, gives AuditLayout's CEF text.
        if (format.equalsIgnoreCase("json")) {
            Map<String, String> parsedMessage = auditLayout.jsonMap(event);
            try {
                result = mapper.writeValueAsString(parsedMessage) + "\n";
            } catch (JsonProcessingException ignore) {
            }
        } else {
            result = auditLayout.toSerializable(event);
        }
        return result;
    }

    private String tryProcessBriledexEvent(String formattedMessage) throws IOException {
        String result = null;
        JsonNode jsonNode = mapper.readTree(formattedMessage);
        JsonNode isBriledex = jsonNode.get(BRILEDEX_EVENTS);
        // asBoolean(false) accepts true, the text 'true' or a non-zero number. Missing, null or
        // other values leave the message to the fallback path.
        boolean process = isBriledex != null && !isBriledex.isNull() && isBriledex.asBoolean(false);
        if (process) {
            CEFRecord record = CEFRecord.fromJson(jsonNode);

            if (record.getSrc() != null && !record.getSrc().isEmpty()) {
                String resolvedAddress = DnsResolver.tryResolve(record.getSrc());
                // A null lookup result keeps the original src.
                if (resolvedAddress != null) {
                    record.setSrc(resolvedAddress);
                }
            }
            // A flagged message with a format other than 'cef' or 'json' returns null here and is
            // then formatted by AuditLayout.
            if (format.equalsIgnoreCase("cef")) {
                result = record.asString(header, separator) + "\n";
            } else if (format.equalsIgnoreCase("json")) {
                Map<String, ?> jsonRecord = record.asJson(defaults);
                result = mapper.writeValueAsString(jsonRecord) + "\n";
            }
        }
        return result;
    }

    /**
     * version, separator, vendor and format have defaults. product and productVersion are taken as
     * given, possibly null.
     */
    @PluginFactory
    public static CEFLayout createCEFLayout(@PluginAttribute(value = "version", defaultString = "0") String version,
                                            @PluginAttribute(value = "separator", defaultString = "|") String separator,
                                            @PluginAttribute(value = "vendor", defaultString = "ACMEVENDOR") String vendor,
                                            @PluginAttribute("product") String product,
                                            @PluginAttribute("productVersion") String productVersion,
                                            @PluginAttribute(value = "format", defaultString = "cef") String format) {

        return new CEFLayout(version, separator, vendor, product, productVersion, format);
    }
}
