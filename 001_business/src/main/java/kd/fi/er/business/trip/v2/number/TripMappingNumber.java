/*
 * Lists two mapping codes, for the application bill and the budget, each returning its fixed code
 * string via getNumber.
 */
package kd.fi.er.business.trip.v2.number;

/**
 *  申请单 C_req
 *  预算 C_Budget
 * */
public enum TripMappingNumber {

    C_REQ("C_req"),
    C_BUDGET("C_Budget");

    private final String number;

    TripMappingNumber(String number){
        this.number = number;
    }

    public String getNumber(){
        return this.number;
    }
}
