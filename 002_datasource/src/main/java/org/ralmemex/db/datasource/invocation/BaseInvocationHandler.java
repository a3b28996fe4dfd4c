/*
 * Base for proxy handlers that log through the subclass's own logger: at debug if enabled, else at
 * info, else not at all.
 */
package org.ralmemex.db.datasource.invocation;

import java.lang.reflect.InvocationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseInvocationHandler implements InvocationHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private boolean logDebug = false;
    private boolean logInfo = false;


    /**
     * The level is sampled once per handler instance, so a later level change affects only
     * handlers created afterwards.
     */
    public BaseInvocationHandler() {
        if (logger.isDebugEnabled()) {
            logDebug = true;
        }else if (logger.isInfoEnabled()) {
            logInfo = true;
        }
    }

    protected void log(String format, Object... arguments) {
        if (logDebug) {
            logger.debug(format, arguments);
        }else if (logInfo) {
            logger.info(format, arguments);
        }
    }


}
