package kd.fi.er.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads full objects (every property, entries included) of an entity.
 */
public class ErOrm {

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, allFields(entity), filters, "id");
    }

    /**
     * One page (pageIndex from 0) in a stable order, by id when orderBy is null; empty past the end.
     */
    public static DynamicObject[] load(String algoKey, String entity, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entity, allFields(entity), filters,
                null == orderBy ? "id" : orderBy);
        int from = Math.min(pageIndex * pageSize, all.length);
        int to = Math.min(from + pageSize, all.length);
        return Arrays.copyOfRange(all, from, to);
    }

    private static String allFields(String entity) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }
}
