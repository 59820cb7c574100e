/*
 * Encrypts and decrypts, in place, the String fields marked with @CryptoData on query parameters
 * and result rows. The public encrypt and decrypt accept a single object, a List, or a MyBatis
 * StrictMap holding a list under "list". They route to a per-list or per-object helper keyed on
 * the class of the first element or of the object. Each helper gets the marked fields through
 * parse, which scans a class once and caches its fields, made accessible, with their strategy
 * instances. Both caches are ConcurrentHashMaps filled with putIfAbsent, and CryptoPlugin holds
 * one instance statically.
 */
package kr.branezo.web.dao.mybatis.plugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kr.branezo.web.annotation.CryptoData;
import kr.branezo.web.annotation.CryptoDataStrategy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.defaults.DefaultSqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoContext {

    private static final Logger log = LoggerFactory.getLogger(CryptoContext.class);

    /**
     * One strategy instance per strategy class, shared by every field whose annotation names that
     * class.
     */
    private final ConcurrentHashMap<Class<?>, CryptoDataStrategy> cryptoStrategyCache = new ConcurrentHashMap<>();
    /**
     * Marked fields per scanned class. A class with no marked fields maps to an empty list, so it
     * is still scanned only once.
     */
    private final ConcurrentHashMap<Class<?>, List<CryptoField>> cryptoFieldsCache = new ConcurrentHashMap<>();

    /**
     * Class 인식
     */
    public boolean parse(Class<?> clazz) throws InstantiationException, IllegalAccessException {
        // Returns true only for the call whose list was stored. It returns false when the class
        // was already cached, including when another thread stored it between this check and
        // putIfAbsent.
        if (!cryptoFieldsCache.containsKey(clazz)) {
            List<CryptoField> list = new ArrayList<>();
            // getDeclaredFields covers only fields declared in this class, not inherited ones, so
            // marked fields of a superclass are not processed.
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                CryptoData crypto = f.getDeclaredAnnotation(CryptoData.class);
                // A field is taken only if it carries @CryptoData and its declared type is exactly
                // String; annotated fields of other types are skipped.
                if (crypto != null && String.class.equals(f.getType())) {
                    // Lets the later get and set calls reach private fields. Only the fields used
                    // are opened, so JDK classes such as String or HashMap are scanned unopened.
                    f.setAccessible(true);
                    CryptoDataStrategy c = getCryptoDataStrategy(crypto);
                    list.add(new CryptoField(f, c));
                }
            }
            // putIfAbsent keeps the first list stored for the class, so a concurrent scan does not
            // replace it.
            List<CryptoField> ref = cryptoFieldsCache.putIfAbsent(clazz, list);
            if (ref == null) {
                log.trace("Added CryptoContext-Cache: {}", clazz.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the strategy with its no-argument constructor the first time its class is seen. Two
     * threads may both create one, but putIfAbsent keeps the first and get returns that stored
     * instance, so all callers end up with the same one.
     */
    private CryptoDataStrategy getCryptoDataStrategy(CryptoData crypto) throws InstantiationException, IllegalAccessException {
        if (!cryptoStrategyCache.containsKey(crypto.value())) {
            cryptoStrategyCache.putIfAbsent(crypto.value(), crypto.value().newInstance());
        }
        return cryptoStrategyCache.get(crypto.value());
    }

    /**
     * Returns at once for null, an empty List, a StrictMap without "list" or with an empty one, or
     * a list whose first element is null.
     */
    public void encrypt(Object data) throws InstantiationException, IllegalAccessException {
        if (data == null) {
            return;
        }

        List<?> list = null;
        if (data instanceof List<?>) {
            list = (List) data;
            if (list.isEmpty()) {
                return;
            }

        } else if (data instanceof DefaultSqlSession.StrictMap) {
            DefaultSqlSession.StrictMap<?> m = (DefaultSqlSession.StrictMap) data;
            if (!m.containsKey("list")) {
                return;
            }

            list = (List) m.get("list");
            if (list.isEmpty()) {
                return;
            }
        }

        // list is null here only when data was neither a List nor a StrictMap. The else branch
        // then treats data as a single bean; a String or a HashMap parameter simply has no marked
        // fields and stays unchanged.
        if (CollectionUtils.isNotEmpty(list)) {
            if (list.get(0) == null) {
                return;
            }
            // Every element is handled as the first element's class. Field.set throws
            // IllegalArgumentException for an element that is not an instance of the class
            // declaring the field.
            Class<?> clazz = list.get(0).getClass();
            encryptList(list, clazz);
        } else {
            Class<?> clazz = data.getClass();
            encrypt(data, clazz);
        }

        // toString adds the current cache sizes and contents to this trace line.
        log.trace("CryptoContext: {}", this);
    }

    /**
     * Mirrors encrypt, with the same input shapes and early returns, but writes each strategy's
     * decrypt result back into the field.
     */
    public void decrypt(Object data) throws InstantiationException, IllegalAccessException {
        if (data == null) {
            return;
        }

        List<?> list = null;
        if (data instanceof List<?>) {
            list = (List) data;
            if (list.isEmpty()) {
                return;
            }

        } else if (data instanceof DefaultSqlSession.StrictMap) {
            DefaultSqlSession.StrictMap<?> m = (DefaultSqlSession.StrictMap) data;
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
            Class<?> clazz = list.get(0).getClass();
            decryptList(list, clazz);
        } else {
            Class<?> clazz = data.getClass();
            decrypt(data, clazz);
        }

        log.trace("CryptoContext: {}", this);
    }

    /**
     * Encrypts each marked field of every list element in place, field by field, and returns the
     * field list used. After parse the class is always cached, so cfList is non-null here, though
     * it may be empty.
     */
    private List<CryptoField> encryptList(List<?> list, Class<?> clazz) throws InstantiationException, IllegalAccessException {
        // The check and parse are not atomic, but parse stores only the first list for a class, so
        // get below reads that one whichever thread stored it.
        if (!cryptoFieldsCache.containsKey(clazz)) {
            parse(clazz);
        } else {
            log.trace("Get CryptoContext-Cache: {}", clazz.getName());
        }

        List<CryptoField> cfList = cryptoFieldsCache.get(clazz);
        if (CollectionUtils.isNotEmpty(cfList)) {
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                CryptoDataStrategy c = cf.cryptoDataStrategy;
                for (Object v : list) {
                    // The strategy receives the current value, which may be null, and its return
                    // value replaces the field.
                    f.set(v, c.encrypt((String) f.get(v)));
                }
            }
        }

        // Trace output only. It reads the fields again, so the logged values are the ones just
        // written.
        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                sb.append(f.getName());
                sb.append(", ");
            }

            if (sb.length() > 0) {
                // Drops the trailing separator: names a and b build "a, b, " and end as "a, b".
                sb.delete(sb.length() - 2, sb.length());
            }
            log.trace("▶▶▶\tEnc-Columns: {}", sb.toString());

            if (CollectionUtils.isNotEmpty(cfList)) {
                for (Object v : list) {
                    sb.setLength(0);
                    for (CryptoField cf : cfList) {
                        Field f = cf.field;
                        // Non-null values are bracketed and null prints as null, so values "x" and
                        // null log as "[x], null".
                        if (f.get(v) != null) {
                            sb.append("[");
                        }
                        sb.append(f.get(v));
                        if (f.get(v) != null) {
                            sb.append("]");
                        }
                        sb.append(", ");
                    }
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    log.trace("▶▶▶\t\tRow: {}", sb.toString());
                }
            }
        }

        return cfList;
    }

    /**
     * Same steps as encryptList for one object, logging a single row.
     */
    private List<CryptoField> encrypt(Object data, Class<?> clazz) throws InstantiationException, IllegalAccessException {
        if (!cryptoFieldsCache.containsKey(clazz)) {
            parse(clazz);
        } else {
            log.trace("Get CryptoContext-Cache: {}", clazz.getName());
        }

        List<CryptoField> cfList = cryptoFieldsCache.get(clazz);
        if (CollectionUtils.isNotEmpty(cfList)) {
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                CryptoDataStrategy c = cf.cryptoDataStrategy;
                f.set(data, c.encrypt((String) f.get(data)));
            }
        }

        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                sb.append(f.getName());
                sb.append(", ");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 2, sb.length());
            }
            log.trace("▶▶▶\tEnc-Columns: {}", sb.toString());

            if (CollectionUtils.isNotEmpty(cfList)) {
                sb.setLength(0);
                for (CryptoField cf : cfList) {
                    Field f = cf.field;
                    if (f.get(data) != null) {
                        sb.append("[");
                    }
                    sb.append(f.get(data));
                    if (f.get(data) != null) {
                        sb.append("]");
                    }
                    sb.append(", ");
                }
                if (sb.length() > 0) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                log.trace("▶▶▶\t\tRow: {}", sb.toString());
            }
        }
        return cfList;
    }

    /**
     * Same steps as encryptList, but calls the strategy's decrypt and logs with the ◀◀◀ markers.
     */
    private List<CryptoField> decryptList(List<?> list, Class<?> clazz) throws InstantiationException, IllegalAccessException {
        if (!cryptoFieldsCache.containsKey(clazz)) {
            parse(clazz);
        } else {
            log.trace("Get CryptoContext-Cache: {}", clazz.getName());
        }

        List<CryptoField> cfList = cryptoFieldsCache.get(clazz);
        if (CollectionUtils.isNotEmpty(cfList)) {
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                CryptoDataStrategy c = cf.cryptoDataStrategy;
                for (Object v : list) {
                    // The strategy receives the stored value, possibly null, and its result
                    // replaces it.
                    f.set(v, c.decrypt((String) f.get(v)));
                }
            }
        }

        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                sb.append(f.getName());
                sb.append(", ");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 2, sb.length());
            }
            log.trace("◀◀◀\tDec-Columns: {}", sb.toString());

            if (CollectionUtils.isNotEmpty(cfList)) {
                for (Object v : list) {
                    sb.setLength(0);
                    for (CryptoField cf : cfList) {
                        Field f = cf.field;
                        if (f.get(v) != null) {
                            sb.append("[");
                        }
                        sb.append(f.get(v));
                        if (f.get(v) != null) {
                            sb.append("]");
                        }
                        sb.append(", ");
                    }
                    if (sb.length() > 0) {
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    log.trace("◀◀◀\t\tRow: {}", sb.toString());
                }
            }
        }

        return cfList;
    }

    /**
     * Same steps as decryptList for one object, logging a single row.
     */
    private List<CryptoField> decrypt(Object data, Class<?> clazz) throws InstantiationException, IllegalAccessException {
        if (!cryptoFieldsCache.containsKey(clazz)) {
            parse(clazz);
        } else {
            log.trace("Get CryptoContext-Cache: {}", clazz.getName());
        }

        List<CryptoField> cfList = cryptoFieldsCache.get(clazz);
        if (CollectionUtils.isNotEmpty(cfList)) {
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                CryptoDataStrategy c = cf.cryptoDataStrategy;
                f.set(data, c.decrypt((String) f.get(data)));
            }
        }

        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (CryptoField cf : cfList) {
                Field f = cf.field;
                sb.append(f.getName());
                sb.append(", ");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 2, sb.length());
            }
            log.trace("◀◀◀\tDec-Columns: {}", sb.toString());

            if (CollectionUtils.isNotEmpty(cfList)) {
                sb.setLength(0);
                for (CryptoField cf : cfList) {
                    Field f = cf.field;
                    if (f.get(data) != null) {
                        sb.append("[");
                    }
                    sb.append(f.get(data));
                    if (f.get(data) != null) {
                        sb.append("]");
                    }
                    sb.append(", ");
                }
                if (sb.length() > 0) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                log.trace("◀◀◀\t\tRow: {}", sb.toString());
            }
        }

        return cfList;
    }

    /**
     * Lists each cached strategy class, then each scanned class with its marked-field count. Each
     * entry keeps its trailing ", ", since nothing trims it here.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("CryptoStrategyCache[");
        sb.append(cryptoStrategyCache.size());
        sb.append("] - ");
        cryptoStrategyCache.entrySet().stream().forEach(e -> {
            sb.append(e.getKey().getName());
            sb.append(", ");
        });
        sb.append(" || ");
        sb.append("CryptoFieldsCache[");
        sb.append(cryptoFieldsCache.size());
        sb.append("] - ");
        cryptoFieldsCache.entrySet().stream().forEach(e -> {
            sb.append(e.getKey().getName());
            sb.append(": ");
            if (e.getValue() != null) {
                sb.append(e.getValue().size());
            } else {
                sb.append("null");
            }
            sb.append(", ");
        });

        return sb.toString();
    }

    /**
     * Pairs a marked field, already made accessible in parse, with the strategy instance shared
     * for its annotation's class.
     */
    static class CryptoField {
        private Field field;
        private CryptoDataStrategy cryptoDataStrategy;

        private CryptoField(Field field, CryptoDataStrategy cryptoDataStrategy) {
            this.field = field;
            this.cryptoDataStrategy = cryptoDataStrategy;
        }
    }
}
