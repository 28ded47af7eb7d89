/*
 * Holds the app's shared constants: server endpoint URLs, the key and values used to read a
 * service reply's status, a file size in bytes, and the integer codes for booking status, payment
 * method and booking type.
 */
package com.evvirio.shagy.manicure.myshagy.util;

public class Constants {
    /**
     * Private base that every URL below except GET_TIME prefixes, so changing it moves all of
     * them; for example UPDATE_FCM is this base plus "/u/l/update_fcm_id".
     */
    private final static String SERVER_URL = "https://booking.example";
    public final static String REGISTER_USER = SERVER_URL + "/u/l/register";
    public final static String LOGIN_USER = SERVER_URL + "/u/l/login";
    public final static String GET_MANICURIST_LIST = SERVER_URL + "/p/b/listManicurist";
    public final static String GET_SERVICES = SERVER_URL + "/u/b/listServices";
    /**
     * Points to the Google Maps Directions API rather than the app server, so it does not follow
     * SERVER_URL.
     */
    public final static String GET_TIME = "https://maps.googleapis.com/maps/api/directions/json";
    public final static String ADD_TO_CART = SERVER_URL + "/u/b/addToCart";
    public final static String GET_CART = SERVER_URL + "/u/b/viewCart";
    public final static String REMOVE_FROM_CART = SERVER_URL + "/u/b/removeFromCart";
    public final static String UPDATE_CART = SERVER_URL + "/u/b/updateCart";
    public final static String BOOK_CART_PUBLIC = SERVER_URL + "/u/b/makeBooking";
    public final static String BOOK_CART_PRIVATE = SERVER_URL + "/p/b/makePrivateBooking";
    /**
     * Reply status values; FCMInstanceId reads the field named by SVC_STATUS and compares it with
     * STATUS_SUCCESS ignoring case.
     */
    public final static String STATUS_SUCCESS = "Success";
    public final static String STATUS_OK = "OK";
    public final static String STATUS_FAILURE = "Failure";
    public final static String SVC_STATUS = "SvcStatus";
    public final static String SVC_MSG = "SvcMsg";
    public final static String GET_USER = SERVER_URL + "/u/l/getUser";
    public final static String FORGOT_PWD = SERVER_URL + "/u/l/forgotPassword";
    public final static String CHANGE_PWD = SERVER_URL + "/u/l/changePassword";
    public final static String UPDATE_USER = SERVER_URL + "/u/l/updateUser";
    public final static String CANCEL_BOOKING = SERVER_URL + "/u/b/cancelBooking";
    public final static String RETRY_PRIVATE_BOOKING = SERVER_URL + "/p/b/retry";
    public final static String CHECK_BOOKING_EXISTS = SERVER_URL + "/u/b/checkExistingBooking";
    public final static String GET_BOOKING = SERVER_URL + "/u/b/getBooking";
    public final static String FAILED_PAYMENT = SERVER_URL + "/u/b/failBooking";
    public final static String SUBMIT_FEEDBACK = SERVER_URL + "/u/b/bookingFeedback";
    public final static String GET_LOCATION = SERVER_URL + "/u/b/trackManicurist";
    public final static String UPDATE_FCM = SERVER_URL + "/u/l/update_fcm_id";
    public final static String MAKE_BOOKING_PUBLIC = SERVER_URL + "/p/b/makepublic";
    public final static String GET_BOOKING_STATUS = SERVER_URL + "/u/b/bookingStatus";

    public final static String RESPONSE_URL = SERVER_URL + "/JspPages/ResponsePage.jsp";
    public final static String CONFIRMATION_URL = SERVER_URL + "/JspPages/ConfirmationPage.jsp";

    /**
     * 2 * 1024 * 1024 + 512 * 1024 = 2097152 + 524288 = 2621440 bytes, which is 2.5 MiB.
     */
    public final static long FILE_SIZE = 2 * 1024 * 1024 + 512 * 1024;

    /**
     * Booking status codes run from 1 to 8 without gaps; no status uses 0.
     */
    public final static int STATUS_PENDING_PAYMENT = 1;
    public final static int STATUS_PENDING = 2;
    public final static int STATUS_MANICURIST_ASSIGNED = 3;
    public final static int STATUS_CANCELLED = 4;
    public final static int STATUS_COMPLETED = 5;
    public final static int STATUS_FEEDBACK_RECEIVED = 6;
    public final static int STATUS_REJECTED = 7;
    public final static int STATUS_REJECTED_PAYMENT = 8;


    /**
     * Payment method codes start at 1, so 0 matches none of them.
     */
    public final static int PAY_CASH = 1;
    public final static int PAY_CREDIT_CARD = 2;
    public final static int PAY_PAYU = 3;

    /**
     * Unlike the other code groups, booking types start at 0: public is 0 and private is 1.
     */
    public final static int BOOKING_TYPE_PRIVATE = 1;
    public final static int BOOKING_TYPE_PUBLIC = 0;
    /**
     * A preference key, not a URL: FCMNotificationService sets it to true whenever a message
     * arrives.
     */
    public final static String NOTIFICATION_RECEIVED = "NotificationRecd";


}
