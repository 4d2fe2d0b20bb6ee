/*
 * Forwards log events to other appenders listed by name in a comma-separated children attribute.
 * The names are resolved against the configuration when the appender starts. Messages that begin
 * with 'GET /' or 'POST /' are dropped. Every other event goes to each resolved child in list
 * order.
 */
package ru.briledex.cef;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AppenderControl;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "CEFAggregate", category = "Core", elementType = "appender", printObject = true)
public class CEFAppender extends AbstractAppender {

    private final Configuration config;

    private final String children;

    private final List<AppenderControl> controls = new ArrayList<>();

    private CEFAppender(String name, Filter filter, String children,
                        Configuration cfg, Boolean ignoreExceptions) {
        super(name, filter, null, ignoreExceptions, null);
        config = cfg;
        this.children = children;
    }

    @Override
    public void start() {
        // Names are trimmed, so 'a, b' resolves 'a' and 'b'. A name with no configured appender is
        // skipped silently.
        for (String ref : this.children.split(",")) {
            String cleaned = ref.trim();
            Appender appender = this.config.getAppender(cleaned);
            if (appender != null) {
                // The control is built without a level or filter, so each child sees every event
                // this appender forwards.
                this.controls.add(new AppenderControl(appender, null, null));
            }
        }
        super.start();
    }

    @Override
    public void append(LogEvent event) {
        String formattedMessage = event.getMessage().getFormattedMessage();
        // Only these two exact prefixes are dropped; other request lines such as 'PUT /' pass
        // through.
        boolean skipMessage = formattedMessage.startsWith("GET /") || formattedMessage.startsWith("POST /");
        if (!skipMessage) {
            for (AppenderControl control : this.controls) {
                control.callAppender(event);
            }
        }
    }

    @PluginFactory
    public static CEFAppender createAppender(@PluginAttribute("name") String name,
                                             @PluginAttribute("children") String children,
                                             @PluginElement("Filter") Filter filter,
                                             @PluginConfiguration Configuration config) {

        // children is required because start splits it. ignoreExceptions is fixed at false.
        if (children == null) {
            throw new IllegalArgumentException("`children` key cannot be null");
        }

        return new CEFAppender(name, filter, children, config, false);
    }

}
