/*
 * Wraps a field's adapter so that writing can use the value's runtime class instead of the
 * declared type; reading goes straight to the wrapped adapter.
 */
package com.google.b.b.a;

import com.google.b.v;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m<T> extends v<T> {
    private final v<T> b;
    private final Type c;
    private final com.google.b.f a;

    m(com.google.b.f context, v<T> delegate, Type type) {
        this.a = context;
        this.b = delegate;
        this.c = type;
    }

    @Override
    public T b(com.google.b.d.a_2 in) {
        return this.b.b(in);
    }

    @Override
    public void a(com.google.b.d.c out, T value) throws IOException {
        v chosen = this.b;
        Type runtimeType = a(this.c, value);
        // A runtime adapter replaces the declared one unless it is the reflective i.a_2 and the
        // declared adapter is not; e.g. a declared type with its own adapter keeps it for a
        // subclass value that has none.
        if (runtimeType != this.c) {
            chosen = this.a.a(com.google.b.c.a_2.a(runtimeType));
            if (chosen instanceof i.a_2) {
                if (!(this.b instanceof i.a_2)) {
                    chosen = this.b;
                }
            }
        }
        chosen.a(out, value);
    }

    private Type a(Type declaredType, Object value) {
        // The runtime class replaces the declared type only for a non-null value whose declared
        // type is Object, a type variable or a plain Class; parameterized types stay as declared.
        if (!(value == null || !(declaredType == Object.class || (declaredType instanceof TypeVariable) || (declaredType instanceof Class)))) {
            return value.getClass();
        }
        return declaredType;
    }
}
