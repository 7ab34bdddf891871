/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered list of values; maps are lists of structures with "key" and "value" fields. */
public final class ListValue extends DataValue implements Iterable<DataValue> {
    private final List<DataValue> list;

    public ListValue() {
        this.list = new ArrayList<>();
    }

    public ListValue(List<? extends DataValue> values) {
        this.list = new ArrayList<>(values);
    }

    public void add(DataValue value) {
        list.add(value);
    }

    public void addAll(java.util.Collection<? extends DataValue> values) {
        list.addAll(values);
    }

    public DataValue get(int index) {
        return list.get(index);
    }

    public List<DataValue> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<DataValue> iterator() {
        return list.iterator();
    }

    @Override
    public DataType getType() {
        return DataType.LIST;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListValue && ((ListValue) o).list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
