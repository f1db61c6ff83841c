/*
 * Exposes only DataModelProxy's read methods, adding no writers of its own.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.entity.datamodel.IDataModel;

public class BeforeDataModelProxy extends DataModelProxy {

    public BeforeDataModelProxy( IDataModel dataModel ) {
        super(dataModel);
    }
}
