/*
 * Runs a LOB callback on a JDBC connection by opening a transaction through TransactionService and
 * borrowing that transaction's connection.
 */
package org.ralmemex.db.engine.internal;

import org.ralmemex.db.engine.LobCreationContext;
import org.ralmemex.db.services.TransactionService;

/**
 * {@link LobCreationContext} 实现
 * @see LobCreationContext
 *
 */
public class LobCreationContextImpl implements LobCreationContext {
	private final TransactionService transactionService;

	public LobCreationContextImpl(TransactionService transactionService) {
		this.transactionService = transactionService;
	}

	@Override
	public <T> T execute(Callback<T> callback) {
		// The callback's result comes back unchanged through both nested lambdas.
		return transactionService.execute(context -> context.executeConnection(conn -> callback.execute(conn)));
	}
}
