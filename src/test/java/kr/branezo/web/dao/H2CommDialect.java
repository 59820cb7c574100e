/*
 * Supplies H2's row-limiting syntax to the paging dialect, ignoring the parameter names and
 * writing the numbers into the SQL.
 */
package kr.branezo.web.dao;

import com.github.miemiedev.mybatis.paginator.domain.PageBounds;

import kr.branezo.web.dao.mybatis.paging.dialect.CommDialect;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * An application's own dialect: CommDialect with H2's limit clause.
 */
public class H2CommDialect extends CommDialect {

	public H2CommDialect(MappedStatement mappedStatement, Object parameterObject, PageBounds pageBounds) {
		super(mappedStatement, parameterObject, pageBounds);
	}

	/**
	 * For example, limit 3 and offset 3 turn the query into "... limit 3 offset 3", which skips
	 * three rows and returns the next three.
	 */
	@Override
	protected String getLimitString(String sql, String offsetName, int offset, String limitName, int limit) {
		return sql + " limit " + limit + " offset " + offset;
	}
}
