// Stand-in for Google Play services' Wear data layer (no registry here serves it).
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * Items not made by InProcessDataApi throw ClassCastException here; Play services accepts any
     * DataItem.
     */
    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(((InProcessDataApi.StoredItem) item).dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
