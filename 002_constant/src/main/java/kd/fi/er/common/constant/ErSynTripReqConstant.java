/*
 * String keys for the trip sync request bill: its entity identifier, its field names, the fixed
 * values its operation type and sync state fields take, and an entry id key.
 */
package kd.fi.er.common.constant;

public class ErSynTripReqConstant {

	public static final String entityId = "er_syntripreq";
	/**
	 * 同步行程信息单据字段常量
	 */
	public static final String BILLNO = "billno";
	public static final String DATANO = "datano";
	public static final String TRAVELERID = "travelerid";
	/**
	 * The operation values defined here are OPTYPE_PASS and OPTYPE_DELETE, written in upper case.
	 */
	public static final String OPTYPE = "optype";
	public static final String OPTYPE_PASS = "PASS";
	public static final String OPTYPE_DELETE = "DELETE";
	/**
	 * The sync state values defined here are no, yes and fail, written in lower case.
	 */
	public static final String SYNSTATE = "synstate";
	public static final String SYNSTATE_NO = "no";
	public static final String SYNSTATE_YES = "yes";
	public static final String SYNSTATE_FAIL = "fail";
	public static final String FAILMESSAGE = "failmessage";
	public static final String CREATETIME = "createtime";
	public static final String MODIFYTIME = "modifytime";
	
	public static final String ENTRYID = "entryid";
	
}
