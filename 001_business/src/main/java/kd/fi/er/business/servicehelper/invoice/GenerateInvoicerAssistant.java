/*
 * Reads a service provider's er_tripinvoicesetting rows through ErOrm.load, which sorts them by
 * id, and flattens each row into a map of strings.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.impl.ErOrm;

/**
 * 商旅服务商开票设置
 */
public class GenerateInvoicerAssistant {

    /**
     * 服务商的开票设置，operationtype为空时取全部业务类型
     *
     * @return 每行含 operationtype, serviceitem, isdeductible ("true"/"false"), deductrate
     */
    public static List<Map<String, String>> getInvoiceSetting(String serverNumber, String operationtype) {
        QFilter filter = new QFilter("server.number", "=", serverNumber);
        // A null type skips this condition, but an empty string still filters on equality.
        if (null != operationtype) {
            filter.and("operationtype", "=", operationtype);
        }
        List<Map<String, String>> settings = new ArrayList<>();
        // All properties are loaded for each row, though only four are copied.
        for (DynamicObject row : ErOrm.load("er_tripinvoicesetting", new QFilter[]{filter})) {
            Map<String, String> setting = new HashMap<>(4);
            setting.put("operationtype", row.getString("operationtype"));
            setting.put("serviceitem", row.getString("serviceitem"));
            setting.put("isdeductible", String.valueOf(row.getBoolean("isdeductible")));
            // toPlainString avoids exponent form: a rate stored as 1E+1 is given as "10".
            setting.put("deductrate", row.getBigDecimal("deductrate").toPlainString());
            settings.add(setting);
        }
        return settings;
    }
}
