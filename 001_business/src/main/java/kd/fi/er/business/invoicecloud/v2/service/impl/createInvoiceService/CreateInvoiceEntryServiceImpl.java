/*
 * Fills a form's invoice grid and invoice-item grid from the imported invoice objects held in the
 * invoice context. process merges the grid's existing invoice rows with the new invoice objects
 * and orders them by upload sequence, bill creation time, invoice date and invoice number. It then
 * inserts a row for each new invoice at its sorted place, renumbers seq, and batch-creates one
 * item row per item object. Each head and item row is written between an optional before-hook and
 * after-hook fetched from InvoiceServiceFactory, and a hook failure is rethrown as KDBizException.
 * All writes go through the shared IDataModel, and most optional fields are written only when the
 * form declares them.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides process and the two row writers inherited from CreateInvoiceServiceI; the private
 * final wrappers further down fix the before-hook, write, after-hook order around each row.
 */
public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {

    private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceImpl.class);

    /**
     * Form model that every row write goes through; the hooks receive proxies built over this same
     * model, so anything they change lands in the same form.
     */
    private IDataModel dataModel;
    /**
     * Entity key of the invoice head grid, used both to create or insert rows and to read the
     * grid's rows and property metadata.
     */
    private final String INVOICE_ENTRY = "invoiceentry";
    private final String INVOICE_ITEM = "invoiceitementry";

    /**
     * Set once in the constructor. When true, every head row gets the tax and offset columns, not
     * only rows whose invoice is marked as offset.
     */
    private boolean isImportNonDeductionTaxAmount;

    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        // True only when the config has both the organisation offset switch and the non-deductible
        // tax import switch on; either one off leaves it false.
        this.isImportNonDeductionTaxAmount = invoiceContext.getInvoiceConfig().isOrgOffset() && invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmout();
    }

    /**
     * @deprecated isOrgOffset 参数不再使用，请使用 {@link #CreateInvoiceEntryServiceImpl(InvoiceContext, IDataModel)}
     * @param invoiceContext
     * @param dataModel
     * @param isOrgOffset
     */
    @Deprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        // The third argument is dropped, so this constructor ends in exactly the same state as the
        // two-argument one.
        this(invoiceContext, dataModel);
    }

    @Override
    public void process() {
        // Only the head objects drive the early return; when there are none, item objects in the
        // context are not written either.
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        if (invoiceEntryBOs.size() <= 0) {
            log.info("未导入任何发票");
            return;
        }
        // Runs before any row is sorted, inserted or written.
        initRelation();
        // 1、排序发票分录信息
        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity(INVOICE_ENTRY);
        // The snapshot taken here holds the rows already in the grid, before any insert, so the
        // sorted list mixes existing row objects with new BOs.
        List<Object> sortList = sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        // 2、根据BO创建分录行，并为分录设置值
        createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        // 3、重置序号
        resetInvoiceEntitySeq(dataModel.getEntryEntity(INVOICE_ENTRY));

        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        int size = invoiceItemEntryBOs.size();
        // Item rows are created in one batch after all head rows exist, and item i of the context
        // list is written into rowIndexes[i]; with zero items no item row is created.
        int[] rowIndexes = dataModel.batchCreateNewEntryRow(INVOICE_ITEM, size);
        for (int i = 0; i < size; i++) {
            createInvoiceItem(invoiceItemEntryBOs.get(i), rowIndexes[i]);
        }

        // 汇总发票分录的剔除金额
        if (dataModel.getProperty("invoiceoffsetamount") != null) {

            // Sums offsetamount over every head row, old and new. For example, rows with 10, 0 and
            // 5 give 15; an empty grid gives BigDecimal.ZERO through orElse.
            BigDecimal invoiceOffsetAmount = dataModel.getDataEntity(true).getDynamicObjectCollection(INVOICE_ENTRY).stream()
                    .map(v -> v.getBigDecimal("offsetamount")).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
            dataModel.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
        }
    }

    @Override
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        log.info("【导入发票】CreateInvoiceEntryServiceImpl 发票信息: " + invoiceEntryBO);
        // The row is read through the data entity rather than setValue so that its id can be set
        // directly.
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObject invoiceEntryDO = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY).get(rowIndex);
        // The head row takes the BO's own entry id; item rows later store that same id in
        // invoiceheadentryid, which is how an item row is tied to its invoice row.
        invoiceEntryDO.set("id", invoiceEntryBO.getEntryId());

        dataModel.setValue("invoicetype", invoiceEntryBO.getInvoiceType(), rowIndex);
        dataModel.setValue("invoicecode", invoiceEntryBO.getInvoiceCode(), rowIndex);
        dataModel.setValue("invoiceno", invoiceEntryBO.getInvoiceNo(), rowIndex);
        dataModel.setValue("invoicedate", invoiceEntryBO.getInvoiceDate(), rowIndex);
        dataModel.setValue("totalamount", invoiceEntryBO.getTotalAmount(), rowIndex);
        dataModel.setValue("passengername", invoiceEntryBO.getPassengerName(), rowIndex);
        // Tax and offset columns are written when the config flag is on or the invoice itself is
        // marked as offset; otherwise they keep whatever the new row holds.
        if (this.isImportNonDeductionTaxAmount || invoiceEntryBO.getIsOffset()) {
            // 导入不可抵扣税额 或发票被剔除时要写入发票税率、发票税额、被剔除状态、被剔除金额
            dataModel.setValue("taxrate_invoice", invoiceEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100L)), rowIndex);
            dataModel.setValue("taxamount_invoice", invoiceEntryBO.getTaxAmount(), rowIndex);
            //是否被剔除
            dataModel.setValue("offset_invoice", invoiceEntryBO.getIsOffset(), rowIndex);
            //被剔除金额
            dataModel.setValue("offsetamount", invoiceEntryBO.getOffsetAmount(), rowIndex);

            dataModel.setValue("inoutamount", invoiceEntryBO.getInOutAmount(), rowIndex);
            dataModel.setValue("alltaxrate", invoiceEntryBO.getAllTaxRate(), rowIndex);
        }

        // 导入校验信息
        dataModel.setValue("validatemessage", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getValidateMessage()), rowIndex);

        dataModel.setValue("buyerorgname", invoiceEntryBO.getBuyerOrgName(), rowIndex);
        dataModel.setValue("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), rowIndex);
        // Every imported head row counts as one invoice, whatever the BO holds.
        dataModel.setValue("count", 1, rowIndex);
        dataModel.setValue("remark_invoice", invoiceEntryBO.getRemarkInvoice(), rowIndex);
        // 设置是否来自发票云标识
        dataModel.setValue("frominvoicecloud", invoiceEntryBO.getIsFromInvoiceCloud(), rowIndex);
        //设置发票流水号
        dataModel.setValue("serialno", invoiceEntryBO.getSerialNo(), rowIndex);
        //机建基金
        dataModel.setValue("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), rowIndex);
        // 发票来源
        dataModel.setValue("invoicefrom", InvoiceFrom.InvoiceCloud.getValue(), rowIndex);
        // 发票金额为0时不对应费用事由
        if (invoiceEntryBO.getTotalAmount().compareTo(BigDecimal.ZERO) == 0) {
            dataModel.setValue("ismapexpense", "0", rowIndex);
        } else {
            // 是否对应费用事由
            dataModel.setValue("ismapexpense", invoiceEntryBO.isMapExpenseItem() ? "1" : "0", rowIndex);
        }

        // 发票附加信息
        if (dataModel.getProperty("invoicefromcity") != null) {
            dataModel.setValue("invoicefromcity", invoiceEntryBO.getFrom(), rowIndex);
        }
        if (dataModel.getProperty("invoicetocity") != null) {
            dataModel.setValue("invoicetocity", invoiceEntryBO.getTo(), rowIndex);
        }
        if (dataModel.getProperty("ie_validatest") != null) {
            dataModel.setValue("ie_validatest", invoiceEntryBO.getCheckStatus(), rowIndex);
        }

        // 行程信息：出发地、目的地、出发省、目的省、座位等级等
        if (dataModel.getProperty("istartcity") != null) {
            dataModel.setValue("istartcity", invoiceEntryBO.getStartCity(), rowIndex);
        }

        if (dataModel.getProperty("idestcity") != null) {
            dataModel.setValue("idestcity", invoiceEntryBO.getDestCity(), rowIndex);
        }

        if (dataModel.getProperty("istartprovince") != null) {
            dataModel.setValue("istartprovince", invoiceEntryBO.getStartProvince(), rowIndex);
        }

        if (dataModel.getProperty("idestprovince") != null) {
            dataModel.setValue("idestprovince", invoiceEntryBO.getDestProvince(), rowIndex);
        }

        if (dataModel.getProperty("seatgrade") != null) {
            dataModel.setValue("seatgrade", invoiceEntryBO.getSeatGrade(), rowIndex);
        }

        if (dataModel.getProperty("transportnote") != null) {
            dataModel.setValue("transportnote", invoiceEntryBO.getTransportNote(), rowIndex);
        }

        if (dataModel.getProperty("invoicenotaxamount") != null) {
            dataModel.setValue("invoicenotaxamount", invoiceEntryBO.getInvoiceNoTaxAmount(), rowIndex);
        }

        if (dataModel.getProperty("invoiceischange") != null) {
            dataModel.setValue("invoiceischange", invoiceEntryBO.getInvoiceIsChange(), rowIndex);
        }

        if (dataModel.getProperty("buyertaxno") != null) {
            dataModel.setValue("buyertaxno", invoiceEntryBO.getBuyerTaxNo(), rowIndex);
        }

        if (dataModel.getProperty("salertaxno_h") != null) {
            dataModel.setValue("salertaxno_h", invoiceEntryBO.getSalerTaxNo(), rowIndex);
        }

        // 赋值规格型号、单位、数量、单价到主表
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
        // Only the first item row feeds the head's spec, unit, quantity and unit price; the other
        // items of the invoice are not consulted here.
        if (!invoiceItemEntryBOs.isEmpty()) {
            InvoiceItemEntryBO invoiceItemEntryBO = invoiceItemEntryBOs.get(0);
            String[] fields = {
                    "specModel",
                    "unit",
                    "num",
                    "unitPrice"
            };
            Object[] values = {
                    invoiceItemEntryBO.getSpecModel(),
                    invoiceItemEntryBO.getUnit(),
                    invoiceItemEntryBO.getNum(),
                    invoiceItemEntryBO.getUnitPrice()
            };
            for (int i = 0; i < fields.length; i++) {
                // Header copies use the same names with an "_h" suffix, for example "unitPrice"
                // becomes "unitPrice_h", and each is written only if that property exists.
                String field = fields[i] + "_h";
                if (dataModel.getProperty(field) != null) {
                    dataModel.setValue(field, values[i], rowIndex);
                }
            }
        }

        if (dataModel.getProperty("ticketchanges") != null) {
            dataModel.setValue("ticketchanges", invoiceEntryBO.getTicketChanges(), rowIndex);
        }

        if (dataModel.getProperty("sequencenum") != null) {
            // sequencenum is written whenever the form has it, but the extra info is written only
            // when the value is exactly the string "1".
            dataModel.setValue("sequencenum", invoiceEntryBO.getSequenceNum(), rowIndex);
            if (dataModel.getProperty("sequencenuminfo") != null && StringUtils.equals(invoiceEntryBO.getSequenceNum(), "1")) {
                dataModel.setValue("sequencenuminfo", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getSequenceNumInfo()), rowIndex);
            }
        }

        if (dataModel.getProperty("flighttrainnums") != null) {
            dataModel.setValue("flighttrainnums", invoiceEntryBO.getFlightTrainNums(), rowIndex);
        }

        if (dataModel.getProperty("issupplement") != null) {
            // The boolean is stored as the strings "1" and "0", the same convention as
            // ismapexpense.
            dataModel.setValue("issupplement", invoiceEntryBO.isSupplement() ? "1" : "0", rowIndex);
        }

        if (dataModel.getProperty("billcreatetime") != null) {
            dataModel.setValue("billcreatetime", invoiceEntryBO.getBillCreateTime(), rowIndex);
        }

        // 增加识别出来的购方名称和纳税人识别号
        if (dataModel.getProperty("passverifybuyername") != null) {
            dataModel.setValue("passverifybuyername", invoiceEntryBO.getPassVerifyBuyerName(), rowIndex);
        }
        if (dataModel.getProperty("passverifybuyertaxno") != null) {
            dataModel.setValue("passverifybuyertaxno", invoiceEntryBO.getPassVerifyBuyerTaxNo(), rowIndex);
        }

        if (dataModel.getProperty("personalinvoice") != null) {
            dataModel.setValue("personalinvoice", invoiceEntryBO.getPersonalInvoice(), rowIndex);
        }

        // 设置发票币种
        if (dataModel.getProperty("invoicecurrency") != null) {
            dataModel.setValue("invoicecurrency", invoiceEntryBO.getInvoiceCurrencyId(), rowIndex);
        }
        // 设置货物或应税劳务、服务名称
        if (dataModel.getProperty("invoicegoodsname") != null) {
            dataModel.setValue("invoicegoodsname", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceGoodsName()), rowIndex);
        }
        if (dataModel.getProperty("invoicealltaxcode") != null) {
            dataModel.setValue("invoicealltaxcode", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceAllTaxCode()), rowIndex);
        }
        if (dataModel.getProperty("customeridnumber") != null) {
            dataModel.setValue("customeridnumber", invoiceEntryBO.getCustomerIDNumber(), rowIndex);
        }
        if (dataModel.getProperty("airconstfee") != null) {
            dataModel.setValue("airconstfee", invoiceEntryBO.getAirConstFee(), rowIndex);
        }

        if (dataModel.getProperty("othertotaltaxamount") != null) {
            dataModel.setValue("othertotaltaxamount", invoiceEntryBO.getOtherTotalTaxAmount(), rowIndex);
        }
        if (dataModel.getProperty("insurancepremium") != null) {
            dataModel.setValue("insurancepremium", invoiceEntryBO.getInsurancePremium(), rowIndex);
        }

        if (dataModel.getProperty("isred") != null) {
            dataModel.setValue("isred", invoiceEntryBO.getRed(), rowIndex);
        }

        if (dataModel.getProperty("region") != null) {
            dataModel.setValue("region", invoiceEntryBO.getRegion(), rowIndex);
        }

        if (dataModel.getProperty("isxbrl") != null) {
            dataModel.setValue("isxbrl", invoiceEntryBO.isXbrl(), rowIndex);
        }

        // 上传顺序
        if (dataModel.getProperty("uploadSeq") != null) {
            // uploadSeq is stored on the row so that a later import can sort this row against new
            // BOs, since getFieldData reads it back from existing rows under the same name.
            dataModel.setValue("uploadSeq", invoiceEntryBO.getUploadSeq(), rowIndex);
        }

        if (dataModel.getProperty("invoicestartdate") != null) {
            dataModel.setValue("invoicestartdate", invoiceEntryBO.getStartDate(), rowIndex);
        }

        if (dataModel.getProperty("invoiceenddate") != null) {
            dataModel.setValue("invoiceenddate", invoiceEntryBO.getEndDate(), rowIndex);
        }
        if (dataModel.getProperty("invoicecity") != null) {
            dataModel.setValue("invoicecity", invoiceEntryBO.getCity(), rowIndex);
        }
        if (dataModel.getProperty("invoiceairtime") != null) {
            dataModel.setValue("invoiceairtime", invoiceEntryBO.getAirTime(), rowIndex);
        }
        if (dataModel.getProperty("invoicefuelsurcharge") != null) {
            dataModel.setValue("invoicefuelsurcharge", invoiceEntryBO.getFuelSurcharge(), rowIndex);
        }
        if (dataModel.getProperty("invoicebuyeraddressphone") != null) {
            dataModel.setValue("invoicebuyeraddressphone", invoiceEntryBO.getBuyerAddressPhone(), rowIndex);
        }
        if (dataModel.getProperty("endorsement") != null) {
            dataModel.setValue("endorsement", invoiceEntryBO.getEndorsement(), rowIndex);
        }
        // 设置发票表单自定义字段值
        setInvoiceEntryCustomFields(invoiceEntryBO, rowIndex);
    }

    @Override
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObject invoiceItemEntryDO = dataEntity.getDynamicObjectCollection(INVOICE_ITEM).get(rowIndex);
        // Like the head row, the item row id is set directly on the data entity from the BO's
        // entry id.
        invoiceItemEntryDO.set("id", invoiceItemEntryBO.getEntryId());

        Long itemEntryId;
        // Items without a linked expense object store 0 in itementryid rather than leaving the
        // link empty.
        if (invoiceItemEntryBO.getExpenseEntryBO() == null) {
            itemEntryId = 0L;
        } else {
            itemEntryId = invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
        }
        Long entryId = invoiceItemEntryBO.getInvoiceEntryBO().getEntryId();
        // 关联费用行
        log.info("【导入发票】发票明细分录行号：" + rowIndex + ", itemEntryId：" + itemEntryId + ", invoiceHeadEntryId：" + entryId + ", invoiceItemEntryDO:" + invoiceItemEntryDO);
        dataModel.setValue("itementryid", itemEntryId, rowIndex);
        dataModel.setValue("invoiceheadentryid", entryId, rowIndex);

        dataModel.setValue("unitprice", invoiceItemEntryBO.getUnitPrice(), rowIndex);
        dataModel.setValue("invoiceitemtaxrate", invoiceItemEntryBO.getTaxRate(), rowIndex);
        dataModel.setValue("unit", invoiceItemEntryBO.getUnit(), rowIndex);

        dataModel.setValue("excludeamount", invoiceItemEntryBO.getExcludedTaxAmount(), rowIndex);

        dataModel.setValue("specmodel", invoiceItemEntryBO.getSpecModel(), rowIndex);
        dataModel.setValue("invoiceitemtaxamout", invoiceItemEntryBO.getTaxAmount(), rowIndex);
        // 商品编码为空时取发票类型
        InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
        String invoiceType = invoiceEntryBO.getInvoiceType();
        // A blank or null goods code falls back to the parent invoice's type; a non-blank code is
        // kept as it is.
        dataModel.setValue("goodscode", StringUtils.defaultIfBlank(invoiceItemEntryBO.getGoodsCode(), invoiceType), rowIndex);
        dataModel.setValue("num", invoiceItemEntryBO.getNum(), rowIndex);
        dataModel.setValue("goodsname", invoiceItemEntryBO.getGootsName(), rowIndex);
        dataModel.setValue("invoiceitemoffset", invoiceItemEntryBO.getIsOffset(), rowIndex);
        // The seller tax number comes from the parent invoice object, not from the item.
        dataModel.setValue("salerTaxNo", invoiceEntryBO.getSalerTaxNo(), rowIndex);
        dataModel.setValue("invoicecloudoffset", invoiceItemEntryBO.getInvoiceCloudOffset(), rowIndex);
        // 设置发票明细自定义字段值
        setInvoiceItemCustomFields(invoiceItemEntryBO, rowIndex);
    }

    /**
     * 合并发票分录信息和具体业务数的发票信息，一道排序
     *
     * @param invoiceColl
     * @param invoiceEntryBOs
     * @return
     */
    public List<Object> sortInvoiceEntity(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs) {
        // The list holds two kinds of objects, existing DynamicObject rows and new
        // InvoiceEntryBOs; the field readers below handle both.
        List<Object> sortList = Lists.newArrayListWithExpectedSize(invoiceColl.size() + invoiceEntryBOs.size());
        sortList.addAll(invoiceColl);
        sortList.addAll(invoiceEntryBOs);
        // Ties on a key fall through to the next key, and a null key sorts after any present
        // value. For example, upload sequences 2, null and 1 come out as 1, 2, null.
        sortList.sort((u, v) -> {
            int cmpResult;
            // 1.按照上传顺序排序
            Long uSeq = (Long) getFieldData(u, "uploadSeq");
            Long vSeq = (Long) getFieldData(v, "uploadSeq");
            cmpResult = compare(uSeq, vSeq);
            if (cmpResult != 0) {
                return cmpResult;
            }

            // 2.按照开票时间排序
            Date uCreateTime = (Date) getFieldData(u, "billcreatetime");
            Date vCreateTime = (Date) getFieldData(v, "billcreatetime");
            cmpResult = compare(uCreateTime, vCreateTime);
            if (cmpResult != 0) {
                return cmpResult;
            }

            // 3.按照开票日期排序
            Date uInvoiceDate = (Date) getFieldData(u, "invoicedate");
            Date vInvoiceDate = (Date) getFieldData(v, "invoicedate");
            cmpResult = compare(uInvoiceDate, vInvoiceDate);
            if (cmpResult != 0) {
                return cmpResult;
            }

            // 4.按照发票号排序
            String uInvoiceNo = getInvoiceNo(u);
            String vInvoiceNo = getInvoiceNo(v);
            return compare(uInvoiceNo, vInvoiceNo);
        });
        return sortList;
    }

    /**
     * Null-last comparison used by every sort key: present before absent, two nulls equal. Raw
     * Comparable is used because the keys are Long, Date and String.
     */
    private int compare(Comparable a, Comparable b) {
        if (a != null && b != null) {
            return a.compareTo(b);
        } else if (a == null && b != null) {
            return 1;
        } else if (a != null && b == null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * 按排序规则的顺序，创建对应分录行，新导入的记录和原有记录交叉出现
     *
     * @param invoiceColl
     * @param invoiceEntryBOs
     * @param sortList
     */
    private void createEntryRowForBos(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs, List<Object> sortList) {
        // With an empty grid every sorted entry is a BO, so rows can be created in one batch and
        // handed out in sorted order through the running counter i.
        if (invoiceColl.isEmpty()) {
            int[] invoiceHeadRowIndexs = dataModel.batchCreateNewEntryRow(INVOICE_ENTRY, invoiceEntryBOs.size());
            int i = 0;
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if (entry instanceof InvoiceEntryBO) {
                    createInvoiceHead((InvoiceEntryBO) entry, invoiceHeadRowIndexs[i++]);
                }
            }
        } else {
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                // bo分录需要新创建分录行，原有的DO分录不需要
                if (entry instanceof InvoiceEntryBO) {
                    // Inserting at the entry's index in the sorted list, in ascending order, puts
                    // each BO at that position while existing rows keep their grid order. For
                    // example, with rows A and B and sorted list [A, X, B], X is inserted at 1,
                    // giving A, X, B.
                    int insertIndex = dataModel.insertEntryRow(INVOICE_ENTRY, index);
                    createInvoiceHead((InvoiceEntryBO) entry, insertIndex);
                }
            }
        }
    }

    /**
     * 重置发票分录中的序号
     *
     * @param invoiceColl
     */
    private void resetInvoiceEntitySeq(DynamicObjectCollection invoiceColl) {
        // seq is 1-based: three rows get 1, 2 and 3.
        for (int index = 0; index < invoiceColl.size(); index++) {
            invoiceColl.get(index).set("seq", index + 1);
        }
    }

    /**
     * 可以从读取DO分录或BO分录中的字段值
     *
     * @param dataSource
     * @param fieldName
     * @return
     */
    private Object getFieldData(Object dataSource, String fieldName) {
        // Returns null for a BO when the field name is not one of the three handled names, which
        // the comparator treats as a missing key.
        Object data = null;
        // Existing rows are read by property name, so the names passed in must match the form's
        // field keys.
        if (dataSource instanceof DynamicObject) {
            data = ((DynamicObject) dataSource).get(fieldName);
        }

        if (dataSource instanceof InvoiceEntryBO) {
            switch (fieldName) {
                case "uploadSeq":
                    data = ((InvoiceEntryBO) dataSource).getUploadSeq();
                    break;
                case "invoicedate":
                    data = ((InvoiceEntryBO) dataSource).getInvoiceDate();
                    break;
                case "billcreatetime":
                    data = ((InvoiceEntryBO) dataSource).getBillCreateTime();
                    break;
                default:
            }
        }
        return data;
    }

    private String getInvoiceNo(Object dataSource) {
        if (dataSource instanceof DynamicObject) {
            return ((DynamicObject) dataSource).getString("invoiceno");
        } else if (dataSource instanceof InvoiceEntryBO) {
            return ((InvoiceEntryBO) dataSource).getInvoiceNo();
        }
        // Anything that is neither a row nor a BO yields null and sorts last on this key.
        return null;
    }

    /**
     * 创建一张发票信息
     *
     * @param invoiceEntryBO
     * @param rowIndex
     */
    private final void createInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        // The before-hook sees the row index before any value is written and may change the BO,
        // since the same object is then used to fill the row.
        this.executeBeforeCreateInvoiceHead(invoiceEntryBO, rowIndex);
        this.createInvoiceHeadEntry(invoiceEntryBO, rowIndex);
        this.executeAfterCreateInvoiceHead(invoiceEntryBO, rowIndex);
    }

    /**
     * 创建发票明细信息
     *
     * @param invoiceItemEntryBO
     * @param rowIndex
     */
    private final void createInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        // Same before, write, after order as the head rows, applied to each item row.
        this.executeBeforeCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
        this.createInvoiceItemEntry(invoiceItemEntryBO, rowIndex);
        this.executeAfterCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
    }

    /**
     * 调用第三方发票信息生成前置服务
     *
     * @param invoiceEntryBO
     * @param rowIndex
     */
    private final void executeBeforeCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            // The service is looked up on every call; a null result means no extension is
            // available and the row is written without a hook.
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService == null) {
                return;
            }
            log.info("【发票导入】调用发票信息生成前置服务前invoiceEntryBO:" + invoiceEntryBO);
            // Before-hooks get a DataModelProxy, while after-hooks get an AfterDataModelProxy over
            // the same model.
            beforeService.beforeCreateInvoiceEntry(new InvoiceContextProxy(this.invoiceContext), new DataModelProxy(this.dataModel), invoiceEntryBO, rowIndex);
            log.info("【发票导入】调用发票信息生成前置服务后invoiceEntryBO:" + invoiceEntryBO);
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票信息生成前置服务异常:" + e;
            log.error(msg, e);
            // Any exception from the lookup or the hook is logged and rethrown as KDBizException
            // with error code "0" and the original message, which stops the import at that row.
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 调用第三方发票信息生成后置服务
     *
     * @param invoiceEntryBO
     * @param rowIndex
     */
    private final void executeAfterCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService == null) {
                return;
            }
            log.info("【发票导入】调用发票信息生成后置服务前invoiceEntryBO:" + invoiceEntryBO);
            // Runs after every column of the head row, custom fields included, has been written,
            // so the hook sees the filled row.
            afterService.afterCreateInvoiceEntry(new InvoiceContextProxy(this.invoiceContext), new AfterDataModelProxy(this.dataModel), invoiceEntryBO, rowIndex);
            log.info("【发票导入】调用发票信息生成后置服务后invoiceEntryBO:" + invoiceEntryBO);
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票信息生成后置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 调用第三方发票明细信息生成前置服务
     *
     * @param invoiceItemEntryBO
     * @param rowIndex
     */
    private final void executeBeforeCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService == null) {
                return;
            }
            log.info("【发票导入】调用发票明细生成前置服务前invoiceItemEntryBO:" + invoiceItemEntryBO);
            beforeService.beforeCreateInvoiceItemEntry(new InvoiceContextProxy(this.invoiceContext), new DataModelProxy(this.dataModel), invoiceItemEntryBO, rowIndex);
            log.info("【发票导入】调用发票明细生成前置服务后invoiceItemEntryBO:" + invoiceItemEntryBO);
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票明细生成前置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 调用第三方发票明细信息生成后置服务
     *
     * @param invoiceItemEntryBO
     * @param rowIndex
     */
    private final void executeAfterCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService == null) {
                return;
            }
            log.info("【发票导入】调用发票明细生成后置服务前invoiceItemEntryBO:" + invoiceItemEntryBO);
            // Runs once the item row, including its custom fields, is fully written.
            afterService.afterCreateInvoiceItemEntry(new InvoiceContextProxy(this.invoiceContext), new AfterDataModelProxy(this.dataModel), invoiceItemEntryBO, rowIndex);
            log.info("【发票导入】调用发票明细生成后置服务后invoiceItemEntryBO:" + invoiceItemEntryBO);
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票明细生成后置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 设置发票表单自定义字段
     *
     * @param invoiceEntryBO
     * @param rowIndex
     */
    private void setInvoiceEntryCustomFields(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceEntryBO.getCustomFields();
        // No custom fields means nothing to do, and the reflection and metadata lookups are
        // skipped.
        if (customFields.isEmpty()) {
            return;
        }
        // getDeclaredFields lists only fields declared on InvoiceEntryBO itself, not inherited
        // ones; names are lowercased so the skip check ignores case.
        Field[] fields = InvoiceEntryBO.class.getDeclaredFields();
        List<String> fieldNameList = Arrays.stream(fields)
                .map(field -> field.getName().toLowerCase())
                .collect(Collectors.toList());

        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(INVOICE_ENTRY);
        // Properties are read from the head grid's entity type, so a custom key is written only
        // when it names a real column of that grid.
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        for (Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldName = next.getKey();
            Object value = next.getValue();
            //已存在bo层定义字段不设置
            if (fieldNameList.contains(fieldName.toLowerCase())) {
                continue;
            }
            // The lookup uses the key as given, so a key differing from the form's property key
            // only in case is ignored here.
            if (properties.get(fieldName) != null) {
                dataModel.setValue(fieldName, value, rowIndex);
            }
        }
    }

    /**
     * 设置发票明细自定义字段
     *
     * @param invoiceItemEntryBO
     * @param rowIndex
     */
    private void setInvoiceItemCustomFields(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceItemEntryBO.getCustomFields();
        if (customFields.isEmpty()) {
            return;
        }
        // Same filtering as the head version, against InvoiceItemEntryBO's own declared fields and
        // the item grid's properties.
        Field[] fields = InvoiceItemEntryBO.class.getDeclaredFields();
        List<String> fieldNameList = Arrays.stream(fields)
                .map(field -> field.getName().toLowerCase())
                .collect(Collectors.toList());

        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(INVOICE_ITEM);
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        for (Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldName = next.getKey();
            Object value = next.getValue();
            //已存在bo层定义字段不设置
            if (fieldNameList.contains(fieldName.toLowerCase())) {
                continue;
            }
            // Keys with no matching property in the item grid are dropped silently.
            if (properties.get(fieldName) != null) {
                dataModel.setValue(fieldName, value, rowIndex);
            }
        }
    }
}
