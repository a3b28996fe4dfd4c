/*
 * Turns parsed statements back into SQL text for one dialect, appending to a builder that is
 * shared with every helper it creates. CREATE INDEX, CREATE TABLE, ALTER and INSERT are handed to
 * dialect-aware deparsers. DELETE uses the library deparser with the dialect-aware expression
 * deparser. COMMENT ON is written here, with column names quoted by the dialect. Other statement
 * kinds keep the base-class rendering.
 */
package org.ralmemex.db.deparser;

import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.comment.Comment;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.util.deparser.DeleteDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

import org.ralmemex.db.dialect.spi.Dialect;

class StatementDeParserEnhance extends StatementDeParser {
	private final Dialect dialect;

	StatementDeParserEnhance(Dialect dialect, StringBuilder builder) {
		// The dialect-aware expression deparser given to the superclass is the one that INSERT and
		// DELETE later obtain through getExpressionDeParser.
		super(new ExpressionDeParserEnhance(dialect), new SelectDeParser(), builder);
		this.dialect = dialect;
	}

	@Override
	public <S> StringBuilder visit(CreateIndex createIndex, S context) {
		// A new helper is made for each statement. It writes into the inherited builder, so the
		// returned builder already contains the output.
		CreateIndexDeParserEnhance createIndexDeParser = new CreateIndexDeParserEnhance(dialect, builder);
		createIndexDeParser.deParse(createIndex);
		return builder;
	}

	@Override
	public <S> StringBuilder visit(CreateTable createTable, S context) {
		// This statement deparser is passed along together with the builder, so the table helper
		// gets this deparser's settings.
		CreateTableDeParserEnhance createTableDeParser = new CreateTableDeParserEnhance(dialect, this, builder);
		createTableDeParser.deParse(createTable);
		return builder;
	}

	@Override
	public <S> StringBuilder visit(Comment comment, S context) {
		builder.append("COMMENT ON ");
		// Only one target is written, and table is checked before column and view. If none is set,
		// the output is just "COMMENT ON IS …".
		if (comment.getTable() != null) {
			builder.append("TABLE " + comment.getTable().toString() + " ");
		} else if (comment.getColumn() != null) {
			// Aliases are allowed here. A column's own comment text is added as a block comment
			// after its name.
			builder.append("COLUMN " + getColumnFullyQualifiedName(comment.getColumn(), true) +
					(comment.getColumn().getCommentText() != null ? " /* " + comment.getColumn().getCommentText() + "*/ " : "") + " ");
		} else if (comment.getView() != null) {
			builder.append("VIEW " + comment.getView().toString() + " ");
		}

		builder.append("IS " + comment.getComment().toString());
		return builder;
	}

	/**
	 * Builds the name from the table alias (when aliases is true and one exists), or else from the
	 * full table name, then the delimiter, then the dialect-quoted column. For example, a column
	 * with table alias t gives t, the column's delimiter and the quoted name.
	 */
	private String getColumnFullyQualifiedName(Column column, boolean aliases) {
		StringBuilder fqn = new StringBuilder();

		// table alias or qualified table name
		if (column.getTable() != null) {
			if (column.getTable().getAlias() != null && aliases) {
				fqn.append(column.getTable().getAlias().getName());
			} else {
				fqn.append(column.getTable().getFullyQualifiedName());
			}
		}

		// insert the table delimiter
		if (fqn.length() > 0) {
			fqn.append(column.getTableDelimiter());
		}
		//insert the column name
		if (column.getColumnName() != null) {
			fqn.append(dialect.quote(column.getColumnName()));
		}

		if (column.getCommentText() != null) {
			fqn.append(" COMMENT ");
			fqn.append(column.getCommentText());
		}

		if (column.getArrayConstructor() != null) {
			fqn.append(column.getArrayConstructor());
		}
		return fqn.toString();
	}

	@Override
	public <S> StringBuilder visit(Alter alter, S context) {
		AlterDeParserEnhance alterDeParser = new AlterDeParserEnhance(dialect, builder);
		alterDeParser.deParse(alter);
		return builder;
	}

	@Override
	public <S> StringBuilder visit(Insert insert, S context) {
		InsertDeParserEnhance insertDeParserEnhance = new InsertDeParserEnhance(
				dialect,
				(ExpressionVisitor) getExpressionDeParser(),
				(SelectVisitor) getSelectDeParser(),
				builder
		);
		insertDeParserEnhance.deParse(insert);
		return builder;
	}

	@Override
	public <S> StringBuilder visit(Delete delete, S context) {
		DeleteDeParser deleteDeParser = new DeleteDeParser((ExpressionVisitor) getExpressionDeParser(), builder);
		deleteDeParser.deParse(delete);
		return builder;
	}
}
