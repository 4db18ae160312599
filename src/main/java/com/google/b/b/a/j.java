/*
 * Reads and writes java.sql.Date as text in the pattern "MMM d, yyyy" with the default locale, and
 * exposes a factory that supplies this adapter only when the requested class is exactly
 * java.sql.Date.
 */
package com.google.b.b.a;

import com.google.b.t;
import com.google.b.v;
import com.google.b.w;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class j extends v {
    public static final w a = new w() {
        @Override
        public <T> v<T> a(com.google.b.f context, com.google.b.c.a_2<T> type) {
            return type.a() == Date.class ? new j() : null;
        }
    };
    /**
     * SimpleDateFormat keeps mutable state while it parses and formats, so the typed read and
     * write methods that share it are synchronized.
     */
    private final DateFormat b_3 = new SimpleDateFormat("MMM d, yyyy");

    public synchronized Date a(com.google.b.d.a_2 reader) {
        if (reader.f() == com.google.b.d.b.NULL) {
            reader.j();
            return null;
        }
        try {
            // The parsed java.util.Date is carried over by its millisecond value; unparseable text
            // is wrapped in t.
            return new Date(this.b_3.parse(reader.h()).getTime());
        } catch (ParseException e) {
            throw new t(e);
        }
    }

    public synchronized void a(com.google.b.d.c writer, Date value) throws IOException {
        // A null value reaches writer.b as null instead of being formatted.
        writer.b(value == null ? null : this.b_3.format(value));
    }

    @Override
    public void a(com.google.b.d.c writer, Object value) throws IOException {
        a(writer, (Date) value);
    }

    @Override
    public Object b(com.google.b.d.a_2 reader) {
        return a(reader);
    }
}
