/*
 * Copies the fields of an er_dailyvehiclebill object that a push needs into plain values. It also
 * fills the four org ids of TripReqbillModel from the bill's org, company, cost department and
 * cost company references.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日常用车申请单(er_dailyvehiclebill)推送所需数据
 */
public class DailyVehicleBillModel extends TripReqbillModel {
    private String billNo;
    private String applyEmpPhone;
    private String vehicletype;
    private String desc;
    private Date startdate;
    private Date enddate;
    private Long vehiclecity;
    private String vehiclecityName;
    private Integer vehiclenumber;

    public DailyVehicleBillModel(DynamicObject bill) {
        billNo = bill.getString("billno");
        applyEmpPhone = bill.getString("applier.phone");
        vehicletype = bill.getString("vehicletype");
        // A missing description becomes an empty string, while the other string fields may stay
        // null.
        desc = bill.getString("description") == null ? "" : bill.getString("description");
        startdate = bill.getDate("startdate");
        enddate = bill.getDate("enddate");
        vehiclecity = getId(bill, "vehiclecity");
        vehiclecityName = bill.getString("vehiclecity.name");
        // getInt gives a primitive, so vehiclenumber is never null here even though it is typed
        // Integer.
        vehiclenumber = bill.getInt("vehiclenumber");
        deptId = getId(bill, "org");
        companyId = getId(bill, "company");
        costdeptId = getId(bill, "costdept");
        costCompanyId = getId(bill, "costcompany");
    }

    private static Long getId(DynamicObject bill, String prop) {
        DynamicObject ref = bill.getDynamicObject(prop);
        // An unset reference gives null rather than failing; the key is cast to Long, so the
        // referenced entity must have long primary keys.
        return ref == null ? null : (Long) ref.getPkValue();
    }

    public String getBillNo() {
        return billNo;
    }

    public String getApplyEmpPhone() {
        return applyEmpPhone;
    }

    public String getVehicletype() {
        return vehicletype;
    }

    public String getDesc() {
        return desc;
    }

    public Date getStartdate() {
        return startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public Long getVehiclecity() {
        return vehiclecity;
    }

    public String getVehiclecityName() {
        return vehiclecityName;
    }

    public Integer getVehiclenumber() {
        return vehiclenumber;
    }
}
