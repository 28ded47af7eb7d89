/*
 * Groups a category name with its list of services.
 */
package com.evvirio.shagy.manicure.myshagy.data;

import java.util.List;

public class Category {

    private String categoryName;
    private List<Service> serviceList;

    public Category(String categoryName, List<Service> serviceList) {
        this.categoryName = categoryName;
        // Keeps the caller's list reference, so later changes to that list show through
        // getServiceList.
        this.serviceList = serviceList;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Service> getServiceList() {
        return serviceList;
    }
}
