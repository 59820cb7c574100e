/*
 * Receives each row of a query, decrypts its marked fields in place through the shared
 * CryptoContext, maps the row with func and keeps the mapped value. A null from func stops the
 * fetch. CryptoPlugin sets the excel flag before the query and the paginator after it. getResult
 * then wraps the kept rows and that paginator in a PageList.
 */
package kr.branezo.web.dao;

import com.github.miemiedev.mybatis.paginator.domain.PageList;
import com.github.miemiedev.mybatis.paginator.domain.Paginator;

import io.jsonwebtoken.lang.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kr.branezo.web.dao.mybatis.plugin.CryptoPlugin;
import kr.branezo.web.exception.ParsingException;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class PagingResultHandler<T> implements ResultHandler<T> {

    private final Function<T, T> func;
    private final List<T> list = new ArrayList<>();
    private Paginator paginator;
    private boolean isExcel = false;

    public PagingResultHandler(Function<T, T> func) {
        this.func = func;
        Assert.notNull(func);
    }

    public Paginator getPaginator() {
        return paginator;
    }

    public void setPaginator(Paginator paginator) {
        this.paginator = paginator;
    }

    public boolean isExcel() {
        return isExcel;
    }

    public void setExcel(boolean isExcel) {
        this.isExcel = isExcel;
    }

    @Override
    public void handleResult(ResultContext<? extends T> resultContext) {
        if (resultContext.isStopped()) {
            return;
        }

        T v = resultContext.getResultObject();
        try {
            CryptoPlugin.getContext().decrypt(v);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ParsingException(e);
        }

        T result = null;
        // In excel mode, set for an unpaged query, func is skipped and the decrypted row is kept
        // unchanged.
        if (!isExcel) {
            result = func.apply(v);
        } else {
            result = v;
        }

        // A null from func ends the fetch, so that row and every later row are dropped.
        if (result == null) {
            resultContext.stop();
        } else {
            list.add(result);
        }
    }

    public List<T> getResult() {
        return new PageList<>(list, paginator);
    }

}
