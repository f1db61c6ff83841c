/*
 * Maps each trip category to its booking form key, its itinerary form key and an operation type
 * code. PLANE and HOTEL each have two constants that share the category symbol and both form keys
 * but carry different operation codes.
 */
package kd.fi.er.business.trip.model;

/**
 * 差旅类型
 */
public enum TripType {
    //机票
    PLANE("PLANE", "er_planebill", "er_planecheckingbill", "2"),
    _PLANE("PLANE", "er_planebill", "er_planecheckingbill", "4"),

    //酒店
    HOTEL("HOTEL", "er_hotelbill", "er_hotelcheckingbill", "1"),
    _HOTEL("HOTEL", "er_hotelbill", "er_hotelcheckingbill", "5"),

    //租车
    CAR("CAR", "er_vehiclebill", "er_vehiclecheckingbill", "3"),

    //火车
    TRAIN("TRAIN", "er_trainbill", "er_traincheckingbill", "6"),

    MEAL("MEAL", "er_mealbill", "er_mealcheckingbill", "8");

    //对应差旅的英文symbol
    private String type;
    //预订单
    private String order;
    //行程单
    private String checking;
    //差旅operationType，8是餐费
    private String operationtype;

    TripType(String type, String order, String checking, String operationtype) {
        this.type = type;
        this.order = order;
        this.checking = checking;
        this.operationtype = operationtype;
    }

    /**
     * Matches on the constant name, such as "_HOTEL", not on the type field. Any unknown or null
     * input falls back to PLANE.
     */
    public static TripType getTripType(String type){
        for (TripType value : values()) {
            if(value.name().equals(type)){
                return value;
            }
        }
        return TripType.PLANE;
    }


    public String getOrder() {
        return order;
    }

    public String getChecking() {
        return checking;
    }

    public String getOperationtype() {
        return operationtype;
    }
}
