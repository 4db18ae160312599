/*
 * Describes one table column and renders its SQL definition text: every constructor funnels into
 * assign, getTypeName maps the numeric type code to a type word, and toSql joins name, type and
 * constraint clauses.
 */
package com.tortavia.clingsdk.model;

public class ColumnDef {

    public String name;
    public int sqlType;
    public boolean primaryKey;
    public boolean nullable;
    public String defaultValue;

    /**
     * The shorter constructors default to primaryKey false and nullable true.
     */
    public ColumnDef(String name, int sqlType) {
        this.assign(name, sqlType, false, true, null);
    }

    public ColumnDef(String name, int sqlType, String defaultValue) {
        this.assign(name, sqlType, false, true, defaultValue);
    }

    public ColumnDef(String name, int sqlType, boolean primaryKey, boolean nullable) {
        this.assign(name, sqlType, primaryKey, nullable, null);
    }

    public ColumnDef(String name, int sqlType, boolean primaryKey, boolean nullable, String defaultValue) {
        this.assign(name, sqlType, primaryKey, nullable, defaultValue);
    }

    /**
     * Codes 0 to 4 map to Integer, Long, Float, Double and Varchar; any other code, such as 7,
     * falls back to Integer.
     */
    static String sqlTypeName(int typeValue) {
        String typeName = "Integer";
        switch (typeValue) {
            case 0:
                typeName = "Integer";
                break;
            case 1:
                typeName = "Long";
                break;
            case 2:
                typeName = "Float";
                break;
            case 3:
                typeName = "Double";
                break;
            case 4:
                typeName = "Varchar";
                break;
            default:
                break;
        }
        return typeName;
    }

    public String getTypeName() {
        return ColumnDef.sqlTypeName(this.sqlType);
    }

    /**
     * Overwrites all five fields at once, so it can also redefine an existing column.
     */
    public void assign(String name, int sqlType, boolean primaryKey, boolean nullable, String defaultValue) {
        this.name = name;
        this.sqlType = sqlType;
        this.primaryKey = primaryKey;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns null when name is null or empty; otherwise the clauses follow a fixed order, so new
     * ColumnDef("age", 0, true, false) gives "age Integer NOT NULL PRIMARY KEY".
     */
    public String toSql() {
        String ret = null;
        if (this.name != null && this.name.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.name);
            sb.append(" ");
            sb.append(this.getTypeName());
            if (!this.nullable) {
                sb.append(" ");
                sb.append("NOT NULL");
            }
            if (this.primaryKey) {
                sb.append(" ");
                sb.append("PRIMARY KEY");
            }
            // The default is appended as given, without quoting, so a text default must carry its
            // own quotes.
            if (this.defaultValue != null) {
                sb.append(" ");
                sb.append("DEFAULT " + this.defaultValue);
            }
            ret = sb.toString();
        }
        return ret;
    }
}
