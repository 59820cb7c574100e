/*
 * A MyBatis interceptor, extending the paginator's OffsetLimitInterceptor, that encrypts marked
 * parameter fields before each query or update and decrypts them again afterwards. For queries it
 * also picks the paging path, copies rows served from a second-level cache and gives the paginator
 * to a PagingResultHandler. It then writes row numbers into an rn field and decrypts the returned
 * rows. Unpaged, unordered queries go through queryUnbounded so the excel section of their SQL is
 * still resolved. State is the static CryptoContext plus the rowNumberAsc flag read from plugin
 * properties.
 */
package kr.branezo.web.dao.mybatis.plugin;

import com.github.miemiedev.mybatis.paginator.OffsetLimitInterceptor;
import com.github.miemiedev.mybatis.paginator.domain.PageBounds;
import com.github.miemiedev.mybatis.paginator.domain.PageList;
import com.github.miemiedev.mybatis.paginator.domain.Paginator;
import com.github.miemiedev.mybatis.paginator.support.PropertiesHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import kr.branezo.web.dao.PagingResultHandler;
import kr.branezo.web.dao.mybatis.paging.dialect.CommDialect;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.defaults.DefaultSqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Intercepts({
        @Signature(type = Executor.class,
                method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class,
                method = "update",
                args = {MappedStatement.class, Object.class})
})
public class CryptoPlugin extends OffsetLimitInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CryptoPlugin.class);
    // Static, so every plugin instance and PagingResultHandler share one set of field caches.
    private static final CryptoContext context = new CryptoContext();

    // When false, row numbers count down from the total; set from the rowNumberAsc property,
    // default true.
    boolean rowNumberAsc = true;

    public static CryptoContext getContext() {
        return context;
    }

    public boolean isRowNumberAsc() {
        return rowNumberAsc;
    }

    public void setRowNumberAsc(boolean rowNumberAsc) {
        this.rowNumberAsc = rowNumberAsc;
    }

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        PropertiesHelper propertiesHelper = new PropertiesHelper(properties);
        setRowNumberAsc(propertiesHelper.getBoolean("rowNumberAsc", true));
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        String method = invocation.getMethod().getName();
        Object[] queryArgs = invocation.getArgs();

        // Index 1 is the parameter object in both intercepted signatures.
        Object parameter = queryArgs[1];
        Object res = null;
        boolean cached = false;

        // The parameter is encrypted in place before the SQL binds it and decrypted in the finally
        // blocks below, so the caller's object is plain again even when the statement throws.
        context.encrypt(parameter);

        if ("query".equals(method)) {
            RowBounds rowBounds = (RowBounds) queryArgs[2];
            PageBounds pageBounds = new PageBounds(rowBounds);
            ResultHandler<?> resultHandler = (ResultHandler) queryArgs[3];

            try {
                PagingResultHandler<?> pagingHandler = null;
                if (resultHandler != null && resultHandler instanceof PagingResultHandler) {
                    pagingHandler = (PagingResultHandler) resultHandler;
                    // Offset 0 with limit Integer.MAX_VALUE are the values of an unpaged
                    // RowBounds, so such a query puts the handler in excel mode and its func is
                    // skipped.
                    if (pageBounds.getOffset() == 0 && pageBounds.getLimit() == Integer.MAX_VALUE) {
                        pagingHandler.setExcel(true);
                    }
                }

                // Unpaged queries without orders go through queryUnbounded; anything else is left
                // to OffsetLimitInterceptor.
                if (pageBounds.getOffset() == RowBounds.NO_ROW_OFFSET && pageBounds.getLimit() == RowBounds.NO_ROW_LIMIT
                        && pageBounds.getOrders().isEmpty()) {
                    res = queryUnbounded(invocation, pageBounds);
                } else {
                    res = super.intercept(invocation);
                }
                // For a statement using the second-level cache, res holds the cache's own rows, which
                // stay encrypted there, so the caller gets a copy to decrypt. Rows that cannot be
                // copied, as a read-only cache allows, are left as returned and not decrypted.
                cached = isCached((MappedStatement) queryArgs[0]);
                if (cached) {
                    try {
                        res = SerializationUtils.clone((Serializable) res);
                        cached = false;
                    } catch (SerializationException e) {
                        // cached stays true, so the rows are not decrypted in place
                    }
                }

                // A PageList result carries the Paginator. Any other result leaves it null, and
                // rowNumber then counts from 1 over the list size.
                Paginator paginator = null;
                if (res instanceof PageList) {
                    PageList<?> list = (PageList) res;
                    paginator = list.getPaginator();
                }

                // With a PagingResultHandler the rows sit in the handler, so they are numbered
                // there; getResult builds a new list, but over the same row objects.
                if (pagingHandler != null) {
                    pagingHandler.setPaginator(paginator);
                    rowNumber(pagingHandler.getResult(), paginator);
                } else {
                    rowNumber(res, paginator);
                }
            } finally {
                // Runs also when the query throws, so the parameter is restored either way.
                context.decrypt(parameter);
                if (!cached && res != null) {
                    context.decrypt(res);
                    // The session cache holds these same rows, now decrypted, so it is cleared
                    // rather than handing them to the next select to be decrypted again.
                    ((Executor) invocation.getTarget()).clearLocalCache();
                }
            }
            return res;
        } else if ("update".equals(method)) {
            try {
                res = invocation.proceed();
            } finally {
                context.decrypt(parameter);
            }
            return res;
        }

        // Returns null for any method name other than query and update.
        return null;
    }

    /**
     * OffsetLimitInterceptor runs no dialect for an unbounded query without orders, so the excel
     * section is kept here, its markers removed, as CommDialect does for unbounded queries.
     */
    private Object queryUnbounded(Invocation invocation, PageBounds pageBounds) throws Throwable {
        Object[] args = invocation.getArgs();
        MappedStatement ms = (MappedStatement) args[0];
        // Builds this statement's SQL for the given parameter, only to look for the excel start
        // marker.
        BoundSql boundSql = ms.getBoundSql(args[1]);
        // Most statements have no excel section, and building a dialect evaluates their SQL again.
        if (!boundSql.getSql().contains(CommDialect.PREFIX_EXCEL)) {
            return invocation.proceed();
        }
        // With offset 0 and the unpaged limit, geneSql keeps the excel section and strips only its
        // two markers.
        String sql = new CommDialect(ms, args[1], pageBounds).geneSql(boundSql.getSql());
        BoundSql excelSql = new BoundSql(ms.getConfiguration(), sql, boundSql.getParameterMappings(), args[1]);
        // Copies the additional parameters, such as those bound by dynamic SQL, so the new
        // BoundSql resolves the same placeholders.
        boundSql.getAdditionalParameters().forEach(excelSql::setAdditionalParameter);
        Executor executor = (Executor) invocation.getTarget();
        RowBounds rowBounds = (RowBounds) args[2];
        // The cache key is built from the rewritten SQL, so the session cache keeps these rows
        // apart from those of other SQL.
        CacheKey key = executor.createCacheKey(ms, args[1], rowBounds, excelSql);
        // Calls the six-argument query on the target executor, a signature this plugin does not
        // intercept, so intercept is not entered again.
        return executor.query(ms, args[1], rowBounds, (ResultHandler) args[3], key, excelSql);
    }

    /**
     * Row Number
     */
    public void rowNumber(Object result, Paginator paginator) throws IllegalArgumentException, IllegalAccessException {
        // Accepts the same shapes as CryptoContext: a List, or a StrictMap holding one under
        // "list". Any other object is left unchanged.
        if (result == null) {
            return;
        }

        List<?> list = null;
        if (result instanceof List<?>) {
            list = (List) result;
            if (list.isEmpty()) {
                return;
            }

        } else if (result instanceof DefaultSqlSession.StrictMap) {
            DefaultSqlSession.StrictMap<?> m = (DefaultSqlSession.StrictMap) result;
            if (!m.containsKey("list")) {
                return;
            }

            list = (List) m.get("list");
            if (list.isEmpty()) {
                return;
            }
        }

        if (CollectionUtils.isNotEmpty(list)) {
            if (list.get(0) == null) {
                return;
            }
            try {
                // The rn field must be declared in the first element's own class with type Long. A
                // primitive long field or an inherited one gets no numbers.
                Field rnF = list.get(0).getClass().getDeclaredField("rn");
                if (Long.class.equals(rnF.getType())) {
                    rnF.setAccessible(true);
                    long offset = 1;
                    long total = list.size();
                    if (paginator != null) {
                        // With startRow 21 and totalCount 95, ten rows number 21 to 30 ascending,
                        // or 75 down to 66 descending (95 - 21 + 1 = 75). Without a paginator,
                        // three rows get 1, 2, 3 or 3, 2, 1.
                        offset = paginator.getStartRow();
                        total = paginator.getTotalCount();
                    }
                    for (int i = 0; i < list.size(); i++) {
                        Object v = list.get(i);
                        // The long is boxed to Long, matching the field type checked above. With
                        // rowNumberAsc false the numbers count down from the total.
                        rnF.set(v, rowNumberAsc ? offset : total - offset + 1);
                        offset++;
                    }
                }
            } catch (NoSuchFieldException e) {
                //do nothing
            }
        }
    }

    // True only when the statement has a second-level cache, uses it, and caching is enabled in
    // the configuration; all three must hold.
    public boolean isCached(MappedStatement ms) {
        //second-level
        Cache cache = ms.getCache();
        if (cache != null && ms.isUseCache() && ms.getConfiguration().isCacheEnabled()) {
            return true;
        }
        return false;
    }


}
