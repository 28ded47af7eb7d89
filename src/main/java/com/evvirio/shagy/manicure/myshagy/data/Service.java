/*
 * Describes one service in two shapes: a catalogue entry with a category and an alreadyExist flag,
 * or a line item with a quantity. Only qty and alreadyExist can change after construction.
 */
package com.evvirio.shagy.manicure.myshagy.data;

public class Service {

    private int serviceId, price, qty;
    private boolean alreadyExist;
    private String serviceName, category;

    /**
     * qty stays 0 until setQty is called.
     */
    public Service(int serviceId, String serviceName, int price, boolean alreadyExist, String category) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.price = price;
        this.alreadyExist = alreadyExist;
        this.category = category;
    }

    /**
     * Leaves alreadyExist false and category null; qty comes before price here, and both are int,
     * so swapped arguments compile silently.
     */
    public Service(int serviceId, String serviceName, int qty, int price) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.qty = qty;
        this.price = price;
    }

    public int getServiceId() {
        return serviceId;
    }


    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPrice() {
        return price;
    }

    public boolean isAlreadyExist() {
        return alreadyExist;
    }

    public void setAlreadyExist(boolean alreadyExist) {
        this.alreadyExist = alreadyExist;
    }
}
