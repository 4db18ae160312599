/*
 * Writes a value by passing it, with the token's type and the a_2 context, to the serializer s,
 * then hands the result to com.google.b.b.j.a. Reads by parsing the input with j.a into an element
 * and passing it to the deserializer k. When either side is missing, that direction falls back to
 * a delegate that is fetched from the context with factory e.
 */
package com.google.b.b.a;

import com.google.b.r;
import com.google.b.s;
import com.google.b.v;
import com.google.b.w;

import java.io.IOException;

public final class l<T> extends v<T> {
    private final a_2 f = new a_2();
    private v<T> g;
    final com.google.b.f a;
    private final com.google.b.k<T> c;
    private final w e;
    private final s<T> b;
    private final com.google.b.c.a_2<T> d;

    /**
     * Passed as the context argument to both the serializer and the deserializer.
     */
    private final class a_2 implements com.google.b.j, r {
        private a_2() {
        }
    }

    public l(s<T> serializer, com.google.b.k<T> deserializer, com.google.b.f gson, com.google.b.c.a_2<T> typeToken, w factory) {
        this.b = serializer;
        this.c = deserializer;
        this.a = gson;
        this.d = typeToken;
        this.e = factory;
    }

    @Override
    public void a(com.google.b.d.c out, T value) throws IOException {
        s<T> ser = this.b;
        if (ser == null) {
            b().a(out, value);
        } else if (value == null) {
            out.f();
        } else {
            com.google.b.b.j.a(ser.a(value, this.d.b(), this.f), out);
        }
    }

    @Override
    public T b(com.google.b.d.a_2 in) {
        if (this.c == null) {
            return b().b(in);
        }
        com.google.b.l element = com.google.b.b.j.a(in);
        // When element.j() holds, null is returned without calling the deserializer.
        if (element.j()) {
            return null;
        }
        return this.c.a(element, this.d.b(), this.f);
    }

    /**
     * Resolved on first use and then cached in g, so later calls reuse it.
     */
    private v<T> b() {
        v<T> maybeDelegate = this.g;
        if (maybeDelegate != null) {
            return maybeDelegate;
        }
        v<T> delegate = this.a.a(this.e, this.d);
        this.g = delegate;
        return delegate;
    }
}
