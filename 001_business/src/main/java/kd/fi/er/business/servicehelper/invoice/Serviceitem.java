/*
 * Maps the service-item codes of invoice settings to constants.
 */
package kd.fi.er.business.servicehelper.invoice;

/**
 * 开票服务项目
 */
public enum Serviceitem {
    //行程（票价）
    ITINERARY("1"),
    //服务费
    SERVICE("2");

    private String code;

    Serviceitem(String code) {
        this.code = code;
    }

    /**
     * null for an unknown code
     */
    public static Serviceitem getItem(String code) {
        for (Serviceitem item : values()) {
            // code is set on every constant, so a null argument simply matches nothing and gives
            // null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
