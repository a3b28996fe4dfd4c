/*
 * Creates NClob values: empty ones and ones filled from a string are made through the LOB creation
 * context, while reader-based ones are handed to NonContextualLobCreator.
 */
package org.ralmemex.db.engine.internal;

import java.io.Reader;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;

import org.ralmemex.db.engine.LobCreationContext;
import org.ralmemex.db.engine.NonContextualLobCreator;
import org.ralmemex.exception.CattleException;

/**
 * 标准的 LOB 创建器
 * @see LobCreationContext
 *
 */
public class StandardLobCreator extends BlobAndClobCreator {
	/**
	 * A method reference used as the callback, so the context supplies the Connection on which
	 * createNClob runs.
	 */
	public static final LobCreationContext.Callback<NClob> CREATE_NCLOB_CALLBACK = Connection::createNClob;

	public StandardLobCreator(LobCreationContext lobCreationContext) {
		super(lobCreationContext);
	}

	public NClob createNclob() {
		return lobCreationContext.fromContext(CREATE_NCLOB_CALLBACK);
	}

	@Override
	public NClob createNclob(String string) {
		try {
			final NClob nclob = createNclob();
			// JDBC LOB positions start at 1, so this writes the string from the first character.
			nclob.setString(1, string);
			return nclob;
		}
		catch (SQLException e) {
			throw new CattleException("Unable to set NCLOB string after creation", e);
		}
	}

	@Override
	public NClob createNclob(Reader reader, long length) {
		return NonContextualLobCreator.INSTANCE.createNclob(reader, length);
	}
}
