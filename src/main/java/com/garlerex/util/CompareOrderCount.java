package com.garlerex.util;

import com.garlerex.adapter.CatServicesInfoModel;

import java.util.Comparator;

/**
 * Orders services by how often they were ordered, most ordered first, for the trending lists.
 */
public class CompareOrderCount {

    public static Comparator<CatServicesInfoModel> orderCountComparator = new Comparator<CatServicesInfoModel>() {
        @Override
        public int compare(CatServicesInfoModel lhs, CatServicesInfoModel rhs) {
            return Integer.compare(rhs.orderCount, lhs.orderCount);
        }
    };
}
