/*
 * String keys for the trip sync entry entity and its fields: start and end dates, city number and
 * name, and creation time.
 */
package kd.fi.er.common.constant;

public class ErSynTripEntryConstant {

	public static final String entityId = "er_syntripentry";
	/**
	 * 同步行程信息分录字段常量
	 */
	public static final String STARTDATE = "startdate";
	public static final String ENDDATE = "enddate";
	public static final String CITYNUMBER = "citynumber";
	public static final String CITYNAME = "cityname";
	
	public static final String CREATETIME = "createtime";
	
}
