/*
 * Carries one record of the link between an internal data id and an external data id for a given
 * data type and server. datatype and server can only be set through the constructor, while number
 * and both ids are filled in later through setters.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * 商旅数据映射（er_tripsync_datamapping）
 */
public class TripSyncDataMappingModel {

    private String datatype;
    private String server;
    private String number;
    private Long innerdataid;
    private Long outdataid;
    private Date createtime;

    public TripSyncDataMappingModel(String datatype, String server) {
        this.datatype = datatype;
        this.server = server;
        // createtime is the moment of construction and has no setter, so it does not track when
        // the record is saved.
        this.createtime = new Date();
    }

    public String getDatatype() {
        return datatype;
    }

    public String getServer() {
        return server;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getInnerdataid() {
        return innerdataid;
    }

    public void setInnerdataid(Long innerdataid) {
        this.innerdataid = innerdataid;
    }

    public Long getOutdataid() {
        return outdataid;
    }

    public void setOutdataid(Long outdataid) {
        this.outdataid = outdataid;
    }

    public Date getCreatetime() {
        return createtime;
    }
}
