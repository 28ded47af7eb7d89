/*
 * Holds a user profile as strings; three constructors fill different subsets of the fields and
 * leave the rest null, and only idName can be changed afterwards.
 */
package com.evvirio.shagy.manicure.myshagy.data;

public class User {

    /**
     * Every field is a String, including dob, so no date parsing or format check happens here.
     */
    private String userId, mobileNo, email, name, dob, gender, address1, country, state, city, idName;

    /**
     * Fills everything except email, which stays null.
     */
    public User(String userId, String mobileNo, String name, String dob, String gender, String address1, String country, String state, String city, String idName) {
        this.userId = userId;
        this.mobileNo = mobileNo;
        this.name = name;
        this.dob = dob;
        this.gender = gender;
        this.address1 = address1;
        this.country = country;
        this.state = state;
        this.city = city;
        this.idName = idName;
    }

    /**
     * Same as the ten-argument form, but idName also stays null until setIdName is called.
     */
    public User(String userId, String mobileNo, String name, String dob, String gender, String address1, String country, String state, String city) {
        this.userId = userId;
        this.mobileNo = mobileNo;
        this.name = name;
        this.dob = dob;
        this.gender = gender;
        this.address1 = address1;
        this.country = country;
        this.state = state;
        this.city = city;
    }

    /**
     * Takes email instead of dob and gender, so dob, gender and idName stay null; every parameter
     * is a String, so Java picks among the constructors by argument count alone: eight here, nine
     * and ten for the others.
     */
    public User(String userId, String mobileNo, String email, String name, String address1, String country, String state, String city) {
        this.userId = userId;
        this.mobileNo = mobileNo;
        this.email = email;
        this.name = name;
        this.address1 = address1;
        this.country = country;
        this.state = state;
        this.city = city;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }
}
