package kd.fi.er.business.trip.supplier;

/**
 * Trip suppliers. The value is the number of the supplier's er_biz_info record.
 */
public enum Supplier {
    XIECHENG, DIDI, GAODE;

    public String getValue() {
        return name();
    }
}
