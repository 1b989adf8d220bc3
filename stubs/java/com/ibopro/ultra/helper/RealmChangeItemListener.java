package com.ibopro.ultra.helper;

/** Stand-in of the host's callback after a database change. */
public interface RealmChangeItemListener {
    void onChanged();
}
