/*
 * Reads standard input line by line until end of stream and logs each line unchanged at INFO,
 * leaving all formatting to whatever log4j configuration is loaded.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs each line of standard input at INFO. Run with -Dlog4j2.configurationFile=example/log4j2.xml.
 */
public class SecurityExample {

    public static void main(String[] args) throws IOException {
        Logger logger = LogManager.getLogger(SecurityExample.class);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // readLine returns null only at end of input, so empty lines are still logged.
        while ((line = reader.readLine()) != null) {
            logger.info(line);
        }
    }
}
