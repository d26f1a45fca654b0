package org.zaltenor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host app's bridge (the host is not part of this server): each call is recorded
 * in the log, with its name and payload.
 */
public class NativeChannel {
    private static final Logger logger = LoggerFactory.getLogger(NativeChannel.class);

    public static void call(String name, String payload) {
        logger.info("call {} {}", name, payload);
    }
}
