/*
 * Carries the values of one er_trip_log row until TripSyncLogUtils.saveErrorLog writes it. The
 * trace id, server, function and function type are fixed at construction. The status, message,
 * request, response, bill number and time are set as the sync runs.
 */
package kd.fi.er.business.trip.exception;

import java.util.Date;

/**
 * One trip-sync log entry (one batch of a run). Status "A" is OK, "B" failed.
 */
public class TripSyncLogParam implements Cloneable {

    private String traceid;
    private String server;
    private String function;
    private String functiontype;
    /**
     * Starts as success, so only a failing batch needs setStatus.
     */
    private String status = "A";
    private String message;
    private String requesturl;
    /**
     * Typed Object so that either a ready JSON string or a structure can be stored;
     * TripSyncLogUtils serializes anything that is not a String.
     */
    private Object requestdata;
    private Object responsedata;
    private String billno;
    private Date synctime;

    public TripSyncLogParam(String traceid, String server, String function) {
        // The function type stays null.
        this(traceid, server, function, null);
    }

    public TripSyncLogParam(String traceid, String server, String function, String functiontype) {
        this.traceid = traceid;
        this.server = server;
        this.function = function;
        this.functiontype = functiontype;
    }

    @Override
    public TripSyncLogParam clone() {
        try {
            return (TripSyncLogParam) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public String getTraceid() {
        return traceid;
    }

    public String getServer() {
        return server;
    }

    public String getFunction() {
        return function;
    }

    public String getFunctiontype() {
        return functiontype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getSynctime() {
        return synctime;
    }

    public void setSynctime(Date synctime) {
        this.synctime = synctime;
    }
}
