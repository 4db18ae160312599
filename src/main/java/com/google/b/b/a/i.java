/*
 * Builds object adapters by reflection. For a non-primitive type it walks the class and then each
 * superclass up to Object, and binds every field the excluder lets through under its JSON name and
 * any alternate names. It pairs that name map with an instance maker obtained from the constructor
 * source. Writing emits the bound fields in map order, with the declared class's fields before its
 * superclass fields. Reading creates the instance, then sets each field whose name appears in the
 * input and skips unknown names.
 */
package com.google.b.b.a;

import com.google.b.t;
import com.google.b.v;
import com.google.b.w;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements w {
    private final com.google.b.b.c a;
    private final com.google.b.e b_3;
    private final com.google.b.b.d c;
    private final d d;

    public i(com.google.b.b.c constructorConstructor, com.google.b.e fieldNamingPolicy, com.google.b.b.d excluder, d jsonAdapterFactory) {
        this.a = constructorConstructor;
        this.b_3 = fieldNamingPolicy;
        this.c = excluder;
        this.d = jsonAdapterFactory;
    }

    public boolean a(Field f, boolean serialize) {
        return a(f, serialize, this.c);
    }

    /**
     * A field takes part in a direction only when the excluder rejects neither its declared type
     * nor the field itself; the static form lets callers pass another excluder.
     */
    static boolean a(Field field, boolean serialize, com.google.b.b.d excluder) {
        return (excluder.a(field.getType(), serialize) || excluder.a(field, serialize)) ? false : true;
    }

    /**
     * Without the annotation, the single name comes from the naming policy. With it, the annotated
     * name comes first and the alternates follow, e.g. name "id" with alternates {"key"} gives
     * ["id", "key"].
     */
    private List<String> a(Field f) {
        com.google.b.a.c annotation = f.getAnnotation(com.google.b.a.c.class);
        if (annotation == null) {
            return Collections.singletonList(this.b_3.a(f));
        }
        String serializedName = annotation.a();
        String[] alternates = annotation.b();
        if (alternates.length == 0) {
            return Collections.singletonList(serializedName);
        }
        List<String> fieldNames = new ArrayList<>(alternates.length + 1);
        fieldNames.add(serializedName);
        for (String alternate : alternates) {
            fieldNames.add(alternate);
        }
        return fieldNames;
    }

    @Override
    public <T> v<T> a(com.google.b.f context, final com.google.b.c.a_2<T> type) {
        Class<? super T> raw = type.a();
        // Object is assignable only from reference types, so this factory returns null for
        // primitive classes.
        if (!Object.class.isAssignableFrom(raw)) {
            return null;
        }
        return new a_2<>(this.a.a(type), a(context, type, raw));
    }

    private b a(com.google.b.f context, final Field field, String name, com.google.b.c.a_2<?> fieldType, boolean serialize, final boolean deserialize) {
        // Recorded so that reading a JSON null never stores null into a primitive field, where
        // Field.set would throw.
        final boolean isPrimitive = com.google.b.b.i.a((Type) fieldType.a());
        v fieldAdapter;
        com.google.b.a.b annotation = field.getAnnotation(com.google.b.a.b.class);
        if (annotation != null) {
            fieldAdapter = this.d.a(this.a, context, fieldType, annotation);
        } else {
            fieldAdapter = null;
        }
        // An adapter from the field annotation is used as it is when writing; otherwise the
        // context adapter is wrapped in m so that the value's runtime class can select a different
        // adapter.
        final boolean jsonAdapterPresent = fieldAdapter != null;
        if (fieldAdapter == null) {
            fieldAdapter = context.a(fieldType);
        }
        final com.google.b.f gson = context;
        final com.google.b.c.a_2<?> typeToken = fieldType;
        final v typeAdapter = fieldAdapter;
        return new b(name, serialize, deserialize) {
            @Override
            void a(com.google.b.d.c writer, Object value) throws IOException, IllegalAccessException {
                Object fieldValue = field.get(value);
                v chosenAdapter = jsonAdapterPresent ? typeAdapter : new m(gson, typeAdapter, typeToken.b());
                chosenAdapter.a(writer, fieldValue);
            }

            @Override
            void a(com.google.b.d.a_2 reader, Object value) throws IllegalAccessException {
                Object fieldValue = typeAdapter.b(reader);
                // For a primitive field a null result leaves the value the constructor gave.
                if (fieldValue != null || !isPrimitive) {
                    field.set(value, fieldValue);
                }
            }

            @Override
            public boolean a(Object value) throws IllegalAccessException {
                // Only fields bound for writing are emitted, and a field holding the very object
                // being written is skipped so that a self-reference cannot recurse without end.
                if (this.i) {
                    return field.get(value) != value;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Interfaces yield an empty map. The type token is re-resolved at each superclass so that
     * generic field types resolve against the actual type arguments; e.g. a field of type T in
     * Base<T>, reached through Sub extends Base<String>, resolves to String.
     */
    private Map<String, b> a(com.google.b.f context, com.google.b.c.a_2<?> type, Class<?> raw) {
        Map<String, b> result = new LinkedHashMap<>();
        if (raw.isInterface()) {
            return result;
        }
        Type declaredType = type.b();
        while (raw != Object.class) {
            Field[] fields = raw.getDeclaredFields();
            int i = 0;
            int length = fields.length;
            while (i < length) {
                Field field = fields[i];
                boolean serialize = a(field, true);
                boolean deserialize = a(field, false);
                if (serialize || deserialize) {
                    // Lets private fields be read and written through reflection.
                    field.setAccessible(true);
                    Type fieldType = com.google.b.b.b.a(type.b(), raw, field.getGenericType());
                    List<String> fieldNames = a(field);
                    b previous = null;
                    int size = fieldNames.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        String name = fieldNames.get(i2);
                        // Alternate names are accepted on input only, so the field is written
                        // solely under its first name.
                        if (i2 != 0) {
                            serialize = false;
                        }
                        b boundField = a(context, field, name, com.google.b.c.a_2.a(fieldType), serialize, deserialize);
                        b replaced = result.put(name, boundField);
                        // Keeps the first binding that any name displaced, whether it came from an
                        // earlier field, a subclass field or an alternate, so that any name clash
                        // aborts after the loop.
                        if (previous == null) {
                            previous = replaced;
                        }
                    }
                    if (previous != null) {
                        throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.h);
                    }
                }
                i++;
            }
            type = com.google.b.c.a_2.a(com.google.b.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
            raw = type.a();
        }
        return result;
    }

    /**
     * Holds the instance maker and the name map built above; writing iterates the map and reading
     * looks names up in it.
     */
    public static final class a_2<T> extends v<T> {
        private final com.google.b.b.h<T> a;
        private final Map<String, b> b_3;

        a_2(com.google.b.b.h<T> constructor, Map<String, b> boundFields) {
            this.a = constructor;
            this.b_3 = boundFields;
        }

        @Override
        public void a(com.google.b.d.c writer, T value) throws IOException {
            // A null object goes through writer.f() and no field is visited.
            if (value == null) {
                writer.f();
                return;
            }
            writer.d();
            try {
                for (b boundField : b_3.values()) {
                    if (boundField.a(value)) {
                        writer.a(boundField.h);
                        boundField.a(writer, value);
                    }
                }
            } catch (IllegalAccessException e) {
                // setAccessible was called on every bound field, so an access failure here is
                // treated as impossible.
                throw new AssertionError(e);
            }
            writer.e();
        }

        @Override
        public T b(com.google.b.d.a_2 reader) {
            // A null token is consumed with j() and null is returned without constructing an
            // instance.
            if (reader.f() == com.google.b.d.b.NULL) {
                reader.j();
                return null;
            }
            T instance = a.a();
            try {
                reader.c();
                while (reader.e()) {
                    String name = reader.g();
                    b boundField = b_3.get(name);
                    // Names that are unbound, or bound for writing only, are skipped with n() so
                    // the reader stays aligned on the next name.
                    if (boundField != null && boundField.j) {
                        boundField.a(reader, instance);
                        continue;
                    }
                    reader.n();
                }
            } catch (IllegalStateException e) {
                throw new t(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            reader.d();
            return instance;
        }
    }

    /**
     * One binding per field name: h is the JSON name, i whether the field is written and j whether
     * it is read.
     */
    abstract static class b {
        final String h;
        final boolean i;
        final boolean j;

        protected b(String name, boolean serialized, boolean deserialized) {
            this.h = name;
            this.i = serialized;
            this.j = deserialized;
        }

        abstract void a(com.google.b.d.a_2 reader, Object value) throws IllegalAccessException;

        abstract void a(com.google.b.d.c writer, Object value) throws IOException, IllegalAccessException;

        abstract boolean a(Object value) throws IllegalAccessException;
    }
}
