/*
 * Stand-in for the integration server's pipeline document factory (outside code no registry
 * serves).
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public final class IDataFactory {

    private IDataFactory() {
    }

    /** @return a new, empty document */
    public static IData create() {
        return new ListData();
    }

    /** The document: key/value pairs in insertion order; a key may occur more than once. */
    static final class ListData implements IData {
        final List<String> keys = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        @Override
        public IDataCursor getCursor() {
            return new Cursor(this);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=').append(values.get(i));
            }
            return sb.append('}').toString();
        }
    }

    static final class Cursor implements IDataCursor {
        private ListData data;
        private int position = -1;

        Cursor(ListData data) {
            this.data = data;
        }

        @Override
        public boolean first() {
            position = data.keys.isEmpty() ? -1 : 0;
            return position == 0;
        }

        @Override
        public boolean next() {
            if (position + 1 >= data.keys.size()) {
                return false;
            }
            position++;
            return true;
        }

        @Override
        public String getKey() {
            return data.keys.get(position);
        }

        @Override
        public Object getValue() {
            return data.values.get(position);
        }

        @Override
        public void insertAfter(String key, Object value) {
            position++;
            data.keys.add(position, key);
            data.values.add(position, value);
        }

        @Override
        public void destroy() {
            data = null;
        }
    }
}
