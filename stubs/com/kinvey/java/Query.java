// Stand-in for the Kinvey SDK (com.kinvey.java.Query): filters on dotted paths, sort and limit, as the
// in-process backend (com.kinvey.android.Backend) applies them to a collection's records.
package com.kinvey.java;

import com.kinvey.java.query.AbstractQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query extends AbstractQuery {

    private final List<Object[]> filters = new ArrayList<Object[]>(); // {op, path, value}
    private final List<Object[]> sorts = new ArrayList<Object[]>();   // {path, order}
    private int limit;

    public Query equals(String key, Object value) {
        filters.add(new Object[]{"==", key, value});
        return this;
    }

    public Query notEqual(String key, Object value) {
        filters.add(new Object[]{"!=", key, value});
        return this;
    }

    public Query lessThan(String key, Object value) {
        filters.add(new Object[]{"<", key, value});
        return this;
    }

    public Query addSort(String field, SortOrder order) {
        sorts.add(new Object[]{field, order});
        return this;
    }

    public Query setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Used by the backend: does the record pass every filter? A missing field counts as null. */
    public boolean matches(Map<String, Object> record) {
        for (Object[] f : filters) {
            Object v = valueAt(record, (String) f[1]);
            int c = compare(v, f[2]);
            boolean ok = f[0].equals("==") ? c == 0 : f[0].equals("!=") ? c != 0 : v != null && c < 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Used by the backend: sorts the matching records and cuts them to the limit. */
    public <M extends Map<String, Object>> List<M> sortAndLimit(List<M> records) {
        for (int i = sorts.size() - 1; i >= 0; i--) {
            final String path = (String) sorts.get(i)[0];
            final int sign = sorts.get(i)[1] == SortOrder.DESC ? -1 : 1;
            Collections.sort(records, (a, b) -> sign * compare(valueAt(a, path), valueAt(b, path)));
        }
        return limit > 0 && records.size() > limit ? new ArrayList<M>(records.subList(0, limit)) : records;
    }

    public static Object valueAt(Map<?, ?> record, String path) {
        Object v = record;
        for (String part : path.split("\\.")) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return v;
    }

    /** Null sorts first; numbers compare by value, everything else by its string form. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("Query{");
        for (Object[] f : filters) {
            s.append(f[1]).append(' ').append(f[0]).append(' ').append(f[2]).append("; ");
        }
        for (Object[] o : sorts) {
            s.append("sort ").append(o[0]).append(' ').append(o[1]).append("; ");
        }
        return s.append("limit ").append(limit).append('}').toString();
    }
}
