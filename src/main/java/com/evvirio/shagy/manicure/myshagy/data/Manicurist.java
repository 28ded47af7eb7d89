/*
 * Pairs a manicurist id with a display name, both fixed at construction and exposed only through
 * getters.
 */
package com.evvirio.shagy.manicure.myshagy.data;

public class Manicurist {

    private String manicuristId, manicuristName;

    public Manicurist(String manicuristId, String manicuristName) {
        this.manicuristId = manicuristId;
        this.manicuristName = manicuristName;
    }

    public String getManicuristId() {
        return manicuristId;
    }

    public String getManicuristName() {
        return manicuristName;
    }
}
