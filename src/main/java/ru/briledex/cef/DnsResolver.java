/*
 * Resolves host names to IP address text and caches each result, including the fallback for a name
 * that fails to resolve, for the life of the process.
 */
package ru.briledex.cef;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public class DnsResolver {
    private static final ConcurrentHashMap<String, String> dnsCache = new ConcurrentHashMap<>(1024);

    // Falls back to the given name if it cannot be resolved
    public static String tryResolve(final String hostname) {
        // hostname must be non-null. A resolution failure is cached as the name itself, so it is
        // never retried.
        return dnsCache.computeIfAbsent(hostname, (s) -> {
            try {
                return InetAddress.getByName(s).getHostAddress();
            } catch (IOException e) {
                return s;
            }
        });
    }
}
