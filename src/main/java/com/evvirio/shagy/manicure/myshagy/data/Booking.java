/*
 * Holds one booking as a plain value object: the constructor fills every field except feedbackId,
 * and getters read them back. Only the feedback text and feedbackId can change after construction,
 * through their setters; all other values stay as given.
 */
package com.evvirio.shagy.manicure.myshagy.data;

public class Booking {

    /**
     * Not set by the constructor, so it reads 0 until setFeedbackId is called.
     */
    private int feedbackId;
    private int bookingType, totalBillValue, paymentMode, status;
    /**
     * Date and time values are kept as raw strings, with no parsing or validation here.
     */
    private String bookingNo, serviceName, feedback, manicuristId, manicuristName, bookingDt, bookingTm, expDelTm, manicuristNumber;

    /**
     * Arguments are positional and neighbours share a type, so swapping bookingDt, bookingTm and
     * expDelTm, or the three trailing manicurist strings, still compiles but stores the wrong
     * data.
     */
    public Booking(int bookingType, String bookingNo, String serviceName, String bookingDt, String bookingTm, String expDelTm, int totalBillValue, int paymentMode, int status, String feedback, String manicuristId, String manicuristName, String manicuristNumber) {
        this.bookingType = bookingType;
        this.bookingNo = bookingNo;
        this.serviceName = serviceName;
        this.bookingDt = bookingDt;
        this.bookingTm = bookingTm;
        this.expDelTm = expDelTm;
        this.totalBillValue = totalBillValue;
        this.paymentMode = paymentMode;
        this.status = status;
        this.feedback = feedback;
        this.manicuristId = manicuristId;
        this.manicuristName = manicuristName;
        this.manicuristNumber = manicuristNumber;
    }

    public int getBookingType() {
        return bookingType;
    }

    public String getBookingNo() {
        return bookingNo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getBookingDt() {
        return bookingDt;
    }

    public String getBookingTm() {
        return bookingTm;
    }

    public String getExpDelTm() {
        return expDelTm;
    }

    public int getTotalBillValue() {
        return totalBillValue;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public int getStatus() {
        return status;
    }

    public int getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(int feedbackId) {
        this.feedbackId = feedbackId;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getManicuristId() {
        return manicuristId;
    }

    public String getManicuristName() {
        return manicuristName;
    }

    public String getManicuristNumber() {
        return manicuristNumber;
    }
}
