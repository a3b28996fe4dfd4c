/*
 * Parses SQL text with JSqlParser and writes it back out through deparsers. Whole statements go
 * through the dialect-aware statement deparser. Condition and ORDER BY fragments are rebuilt with
 * a column-collecting expression deparser, which returns the regenerated text together with the
 * columns it saw. Parser errors are rethrown through ExceptionWrapUtils.wrap.
 */
package org.ralmemex.db.deparser;

import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.util.deparser.OrderByDeParser;

import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.exception.ExceptionWrapUtils;

public class SqlParserUtils {
  /**
   * Parses one full statement and lets the visitor append the dialect-specific rendering to a
   * fresh buffer, so the result holds only this statement's text.
   */
  public static String deParserSql(Dialect dialect, String sql) {
    try {
      StringBuilder buffer = new StringBuilder();
      Statement statement = CCJSqlParserUtil.parse(sql);
      statement.accept(new StatementDeParserEnhance(dialect, buffer));
      return buffer.toString();
    } catch (JSQLParserException e) {
      throw ExceptionWrapUtils.wrap(e);
    }
  }

  public static ConditionInfo getConditionInfo(String condition) {
    try {
      StringBuilder buffer = new StringBuilder();
      Expression expression = CCJSqlParserUtil.parseCondExpression(condition);
      ExpressionDeParserColumnEnhancer expressionDeParserColumn = new ExpressionDeParserColumnEnhancer(buffer);
      expression.accept(expressionDeParserColumn);
      // The column list is read only after accept has finished, because the enhancer fills it
      // while it walks the expression.
      return new ConditionInfo(buffer.toString(), expressionDeParserColumn.getColumns());
    } catch (JSQLParserException e) {
      throw ExceptionWrapUtils.wrap(e);
    }
  }

  public static OrderByInfo getOrderByInfo(String orderBy) {
    try {
      // The bare fragment is prefixed with ORDER BY so that the parser's ORDER BY rule can read
      // it, e.g. "name DESC" is parsed as "ORDER BY name DESC".
      CCJSqlParser parser = new CCJSqlParser(new StringProvider("ORDER BY " + orderBy));
      List<OrderByElement> orderByElements = parser.OrderByElements();
      StringBuilder buffer = new StringBuilder();
      ExpressionDeParserColumnEnhancer expressionDeParserColumn = new ExpressionDeParserColumnEnhancer(buffer);
      // Both deparsers append to the same buffer, so the element expressions and the ordering
      // keywords end up in one string.
      OrderByDeParser orderByDeParser = new OrderByDeParser(expressionDeParserColumn, buffer);
      orderByDeParser.deParse(orderByElements);
      return new OrderByInfo(buffer.toString(), expressionDeParserColumn.getColumns());
    } catch (ParseException e) {
      throw ExceptionWrapUtils.wrap(e);
    }
  }
}
