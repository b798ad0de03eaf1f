// Stand-in for a tracing library's persistent map: immutable nodes; putting a key returns new
// nodes and leaves the old ones as they were.
package e.c;

public final class c_2<K, V> {
    public final d_2<K, V> a;

    public c_2(d_2<K, V> root) {
        this.a = root;
    }

    /** The value under key, or null. */
    public V a(K key) {
        return a == null ? null : a.a(key, key.hashCode(), 0);
    }

    public interface d_2<K, V> {
        V a(K key, int hash, int depth);

        /** A node holding this one's entries plus key -> value (replacing the key's old value). */
        d_2<K, V> a(K key, V value, int hash, int depth);
    }

    /** One entry. */
    public static final class c_3<K, V> implements d_2<K, V> {
        final K key;
        final V value;

        public c_3(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public V a(K key, int hash, int depth) {
            return this.key == key ? value : null;
        }

        @SuppressWarnings("unchecked")
        public d_2<K, V> a(K key, V value, int hash, int depth) {
            if (this.key == key) return new c_3<>(key, value);
            return new b_3<>(new Object[]{this.key, key}, new Object[]{this.value, value});
        }
    }

    /** Several entries. */
    public static final class b_3<K, V> implements d_2<K, V> {
        final Object[] keys;
        final Object[] values;

        b_3(Object[] keys, Object[] values) {
            this.keys = keys;
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        public V a(K key, int hash, int depth) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == key) return (V) values[i];
            }
            return null;
        }

        public d_2<K, V> a(K key, V value, int hash, int depth) {
            int index = 0;
            while (index < keys.length && keys[index] != key) index++;
            int size = Math.max(keys.length, index + 1);
            Object[] newKeys = java.util.Arrays.copyOf(keys, size);
            Object[] newValues = java.util.Arrays.copyOf(values, size);
            newKeys[index] = key;
            newValues[index] = value;
            return new b_3<>(newKeys, newValues);
        }
    }
}
