package kd.fi.er.common;

/**
 * Groups the form ids (PC and mobile) of one bill type; the first id is the bill's own entity.
 */
public enum EntityTypeEnum {

    DailyReimburseBill("er_dailyreimbursebill", "er_noautomapinvoice_mob");

    private final String[] entityIds;

    EntityTypeEnum(String... entityIds) {
        this.entityIds = entityIds;
    }

    public String[] getEntityIds() {
        return entityIds;
    }
}
