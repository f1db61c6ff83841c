/*
 * String keys for the invoice entries of the main bill and their fields, so other code can refer
 * to each field by a constant instead of a literal. Nothing is computed here, and each constant is
 * a fixed key. Prefixes group the keys: INVOICE_ for invoice rows, INVOICE_EXPENSE_ for
 * invoice-to-expense links, and INVOICE_ITEM_ for invoice item details. Changing a value changes
 * the field that every user of that constant reads or writes.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

public class InvoiceEntry {
    /**
     * The entry-level keys, named ...ENTRY and INVOICEANDEXPENSE, come first; the field keys below
     * carry a group prefix.
     */
    public static final String INVOICEENTRY = "invoiceentry";
    public static final String INVOICEITEMENTRY = "invoiceitementry";
    public static final String INVOICEANDEXPENSE = "invoiceandexpense";
    public static final String INVOICE_INVOICETYPE = "invoicetype";
    public static final String INVOICE_INVOICENO = "invoiceno";
    public static final String INVOICE_INVOICECODE = "invoicecode";
    public static final String INVOICE_TOTALAMOUNT = "totalamount";
    public static final String INVOICE_TAXRATE_INVOICE = "taxrate_invoice";
    /**
     * This holds the same value as INVOICE_ALLTAXRATE below, so both constants address one field;
     * changing only one would split their users across two keys.
     */
    public static final String INVOICE_ALL_TAX_RATE = "alltaxrate";
    public static final String INVOICE_TAXAMOUNT_INVOICE = "taxamount_invoice";
    public static final String INVOICE_SERIALNO = "serialno";
    public static final String INVOICE_REMARK_INVOICE = "remark_invoice";
    public static final String INVOICE_MAKEOUTCOMPNAME = "makeoutcompname";
    public static final String INVOICE_COUNT = "count";
    public static final String INVOICE_FROMINVOICECLOUD = "frominvoicecloud";
    public static final String INVOICE_BUYERORG = "buyerorg";
    public static final String INVOICE_OFFSET_INVOICE = "offset_invoice";
    public static final String INVOICE_OFFSETAMOUNT = "offsetamount";
    public static final String INVOICE_INOUTAMOUNT = "inoutamount";
    public static final String INVOICE_REASONFORTRANSFEROUT = "reasonfortransferout";
    public static final String INVOICE_BUYERORGNAME = "buyerorgname";
    public static final String INVOICE_VALIDATEMESSAGE = "validatemessage";
    public static final String INVOICE_INVOICEDATE = "invoicedate";
    public static final String INVOICE_ISMAPEXPENSE = "ismapexpense";
    public static final String INVOICE_EXCLUDEAMOUNT = "excludeamount";
    /**
     * sequencenum and sequencenuminfo are two separate keys.
     */
    public static final String INVOICE_SEQUENCENUM = "sequencenum";
    public static final String INVOICE_SEQUENCENUMINFO = "sequencenuminfo";
    public static final String INVOICE_TICKETCHANGES = "ticketchanges";
    public static final String INVOICE_BUYERTAXNO = "buyertaxno";
    /**
     * The value ends in _h, which the constant name leaves out, so the key is salertaxno_h rather
     * than salertaxno.
     */
    public static final String INVOICE_SALERTAXNO = "salertaxno_h";
    public static final String INVOICE_INVOICEISCHANGE = "invoiceischange";
    public static final String INVOICE_INVOICENOTAXAMOUNT = "invoicenotaxamount";
    public static final String INVOICE_TRANSPORTNOTE = "transportnote";
    public static final String INVOICE_SEATGRADE = "seatgrade";
    /**
     * The start and destination province and city keys keep a leading i in their values, and they
     * are separate from invoicetocity and invoicefromcity.
     */
    public static final String INVOICE_IDESTPROVINCE = "idestprovince";
    public static final String INVOICE_ISTARTPROVINCE = "istartprovince";
    public static final String INVOICE_IDESTCITY = "idestcity";
    public static final String INVOICE_IE_VALIDATEST = "ie_validatest";
    public static final String INVOICE_INVOICETOCITY = "invoicetocity";
    public static final String INVOICE_INVOICEFROMCITY = "invoicefromcity";
    public static final String INVOICE_INVOICEFROM = "invoicefrom";
    /**
     * This shares the value alltaxrate with INVOICE_ALL_TAX_RATE above.
     */
    public static final String INVOICE_ALLTAXRATE = "alltaxrate";
    public static final String INVOICE_INVOICEAIRPORTCONSTFEE = "invoiceairportconstfee";
    public static final String INVOICE_ISTARTCITY = "istartcity";
    public static final String INVOICE_PASSENGERNAME = "passengername";
    public static final String INVOICE_FLIGHTTRAINNUMS = "flighttrainnums";

    /**
     * 原发票行关联原发生发票的bill信息
     */
    public static final String INVOICE_INVOICESRCBILLTYPE = "invoicesrcbilltype";
    /**
     * Together with the bill type key above and the bill id key next, this entry id key completes
     * the source bill reference.
     */
    public static final String INVOICE_INVOICESRCENTRYID = "invoicesrcentryid";
    public static final String INVOICE_INVOICESRCBILLID = "invoicesrcbillid";

    /**
     * 原发票是否被补发
     */
    public static final String INVOICE_ISSUPPLEMENT = "issupplement";
    /**
     * 原发票的开票日期
     */
    public static final String INVOICE_BILLCREATETIME = "billcreatetime";
    
    /**
     * 机票交通详情字段
     */
    public static final String INVOICE_CUSTOMERIDNUMBER = "customeridnumber";
    /**
     * airconstfee is a separate key from invoiceairportconstfee, which is defined earlier.
     */
    public static final String INVOICE_AIRCONSTFEE = "airconstfee";
    public static final String INVOICE_OTHERTOTALTAXAMOUNT = "othertotaltaxamount";
    public static final String INVOICE_INSURANCEPREMIUM = "insurancepremium";
    /**
     * 标识是否为红冲发票
     */
    public static final String INVOICE_IS_RED = "isred";
    /**
     * REGION has no INVOICE_ prefix, although it sits among the invoice row keys.
     */
    public static final String REGION = "region";
    /**
     * 是否为标签发票
     */
    public static final String INVOICE_IS_XBRL = "isxbrl";
    
    /**
     * These two keys are separate from buyerorgname and buyertaxno, which are defined earlier.
     */
    public static final String INVOICE_PASSVERIFYBUYERNAME = "passverifybuyername";
    public static final String INVOICE_PASSVERIFYBUYERTAXNO = "passverifybuyertaxno";
    /**
     * 个人发票标识
     */
    public static final String INVOICE_PERSONALINVOICE = "personalinvoice";
    public static final String INVOICE_INVOICECURRENCY = "invoicecurrency";
    public static final String INVOICE_INVOICEGOODSNAME = "invoicegoodsname";
    public static final String INVOICE_INVOICEALLTAXCODE = "invoicealltaxcode";
    
	// 数电发票接口关联 发票-费用
	public static final String INVOICE_EXPENSE_EXPENSEENTRYID = "expenseentryid";
	/**
	 * Paired with INVOICE_EXPENSE_EXPENSEENTRYID above to record an invoice-expense link.
	 */
	public static final String INVOICE_EXPENSE_INVOICEENTRYID = "invoiceentryid";
	
	// 数电发票接口，关联 发票-费用-发票明细
	public static final String INVOICE_ITEM_EXPENSEENTRYID = "itementryid";
	/**
	 * The value invoiceheadentryid differs from the constant name, and the expense key above uses
	 * itementryid, so use the constant rather than deriving the value from its name.
	 */
	public static final String INVOICE_ITEM_INVOICEENTRYID = "invoiceheadentryid";
	public static final String INVOICE_ITEM_INVOICEITEMTAXRATE = "invoiceitemtaxrate";
	public static final String INVOICE_ITEM_INVOICEITEMTAXAMOUT = "invoiceitemtaxamout";
	public static final String INVOICE_ITEM_GOODSNAME = "goodsname";
	/**
	 * The value is specmodel, not model.
	 */
	public static final String INVOICE_ITEM_MODEL = "specmodel";
	public static final String INVOICE_ITEM_UNIT = "unit";
	public static final String INVOICE_ITEM_UNITPRICE = "unitprice";
	public static final String INVOICE_ITEM_GOODSCODE = "goodscode";
	public static final String INVOICE_ITEM_INVOICEITEMOFFSET = "invoiceitemoffset";

    // 发票表体字段
	public static final String INVOICE_UPLOADSEQ = "uploadSeq";
	/**
	 * uploadSeq above is the only mixed-case value in this class, and invoicecloudoffset is a
	 * separate key from offset_invoice and offsetamount.
	 */
	public static final String INVOICE_CLOUD_OFFSET = "invoicecloudoffset";
	public static final String INVOICE_START_DATE = "invoicestartdate"; // 酒店：入住时间
	public static final String INVOICE_END_DATE = "invoiceenddate"; // 酒店：离店时间
	public static final String INVOICE_CITY = "invoicecity";    // 酒店：城市
	public static final String INVOICE_AIRTIME = "invoiceairtime";   // 机票：时间
	public static final String INVOICE_BUYER_ADDRESS_PHONE = "invoicebuyeraddressphone";   // 购方地址、电话
	public static final String INVOICE_FUELSURCHARGE = "invoicefuelsurcharge";
	public static final String INVOICE_ENDORSEMENT = "endorsement"; // 背书信息
	public static final String INVOICE_BUSINESSTYPE = "businesstype"; // 电子缴款凭证对应的业务类型

}
