// 苍穹平台（Cosmic）的替身：查询得到的数据集，行在内存中。
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataSet implements AutoCloseable {

    private Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    /**
     * 余下的行去重
     */
    public DataSet distinct() {
        Set<Row> distinct = new LinkedHashSet<>();
        rows.forEachRemaining(distinct::add);
        return new DataSet(new ArrayList<>(distinct));
    }

    @Override
    public void close() {
        rows = Collections.emptyIterator();
    }
}
