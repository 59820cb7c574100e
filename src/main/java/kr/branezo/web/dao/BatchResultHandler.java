/*
 * Groups query rows into batches for a callback, on top of its parent's per-row decryption and
 * mapping. Each row the parent does not stop is buffered. Each time the buffer reaches maxSize
 * (default 1000), it goes to batchFunc and is emptied. Call flush after the query to send the
 * rest: with 2500 rows, two batches of 1000 go out during the fetch and 500 on flush.
 */
package kr.branezo.web.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.ResultContext;

public class BatchResultHandler<T> extends PagingResultHandler<T> {

    private static final int DEFAULT_FETCH_SIZE = 1000;
    private final int maxSize;
    private final List<T> bufferList = new ArrayList<>();
    private final BatchFunction<T> batchFunc;

    public BatchResultHandler(Function<T, T> func, BatchFunction<T> batchFunc) {
        this(DEFAULT_FETCH_SIZE, func, batchFunc);
    }

    public BatchResultHandler(int maxSize, Function<T, T> func, BatchFunction<T> batchFunc) {
        super(func);
        this.maxSize = maxSize;
        this.batchFunc = batchFunc;
    }

    @Override
    public void handleResult(ResultContext<? extends T> resultContext) {
        super.handleResult(resultContext);
        if (resultContext.isStopped()) {
            return;
        }

        // Buffers the row object itself, already decrypted in place by the parent, not the value
        // func returned.
        bufferList.add(resultContext.getResultObject());
        if (bufferList.size() >= maxSize) {
            batchFunc.apply(bufferList);
            // The same list is reused, so a callback that keeps it must copy it first.
            bufferList.clear();
        }
    }

    public void flush() {
        if (CollectionUtils.isNotEmpty(bufferList)) {
            batchFunc.apply(bufferList);
            bufferList.clear();
        }
    }

    public interface BatchFunction<Z> {
        void apply(List<Z> list);
    }
}
