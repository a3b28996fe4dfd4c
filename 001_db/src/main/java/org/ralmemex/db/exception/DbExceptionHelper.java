/*
 * Wraps a throwable via ExceptionWrapUtils and throws it; callers write throw before the call.
 */
package org.ralmemex.db.exception;

import org.ralmemex.exception.CattleException;
import org.ralmemex.exception.ExceptionWrapUtils;

public class DbExceptionHelper {
	public static CattleException processException(Throwable e) {
		throw ExceptionWrapUtils.wrap(e);
	}
}
