/*
 * A Gson-mapped booking: setters fill it in, toJson writes every field under its field name, and
 * DriverPreferences stores that text keyed by bookId.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.List;

/**
 * A booking; cab hailing sends it to the server and stores it once the server gives its id.
 */
public class Booking {
    private String bookId;
    private GeoCodingResponse.SearchDetail pickup;
    private double tip;
    private boolean isStartTrip;
    private int status;
    private String vehicleType;
    private String fleetId;
    private boolean serviceActive;
    private List<ServiceList> services;

    /**
     * Gson leaves out null fields, so an unset pickup or bookId does not appear; numbers and
     * booleans always do, such as a tip of 0.0.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * Set this before DriverPreferences.addBook, whose key is "book_" plus this id; two bookings
     * with the same id overwrite each other.
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setPickup(GeoCodingResponse.SearchDetail pickup) {
        this.pickup = pickup;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public void setIsStartTrip(boolean isStartTrip) {
        this.isStartTrip = isStartTrip;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public void setServiceActive(boolean serviceActive) {
        this.serviceActive = serviceActive;
    }

    public void setServices(List<ServiceList> services) {
        this.services = services;
    }
}
