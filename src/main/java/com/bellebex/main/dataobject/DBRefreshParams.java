/*
 * Bundles two user ids and a Couchbase Lite Database in public fields.
 */
package com.bellebex.main.dataobject;

import com.couchbase.lite.Database;

public class DBRefreshParams {
    public String light_user_id;
    public String ship_user_id;
    public Database database;
}
