package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in of a Realm query over one in-memory table: sort by a field, limit, findAll. */
public class RealmQuery<E> {

    private List<E> filas;

    RealmQuery(List<E> filas) {
        this.filas = new ArrayList<>(filas);
    }

    /**
     * Fields are compared as longs and any unparsable value counts as 0, while Realm itself also
     * sorts text fields.
     */
    public RealmQuery<E> sort(final String campo, final Sort orden) {
        Collections.sort(filas, (a, b) -> {
            int c = Long.compare(valor(a, campo), valor(b, campo));
            return orden == Sort.DESCENDING ? -c : c;
        });
        return this;
    }

    private static long valor(Object o, String campo) {
        try {
            return Long.parseLong(String.valueOf(o.getClass().getField(campo).get(o)));
        } catch (Exception e) {
            return 0;
        }
    }

    public RealmQuery<E> limit(long n) {
        if (filas.size() > n) filas = new ArrayList<>(filas.subList(0, (int) n));
        return this;
    }

    public List<E> findAll() {
        return filas;
    }
}
