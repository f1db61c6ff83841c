/*
 * Looks up data for a travel-supplier integration: the regulation id that fits a bill, a composed
 * checking bill number, and an access token from the GAODE supplier. Each public method reads its
 * inputs from a context map and records any failure on the given TripSyncLogParam by setting
 * status "B" and a message. On failure it returns null or an empty string. One shared instance is
 * served through a lazy holder, and no fields change after creation. getCheckingbillnum needs
 * earlier field mappings to have already put operationtype and settlemain or company on its
 * dynamicObject.
 */
package kd.fi.er.business.trip.v2.plugin.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class GtripPlugin {

	private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);


	/**
	 * The holder class is loaded only on the first getInstance call, so the single instance is
	 * created lazily without explicit locking.
	 */
	private static class GtripPluginHolder {
		private static GtripPlugin service = new GtripPlugin();
	}

	public static GtripPlugin getInstance() {
		return GtripPluginHolder.service;
	}

	/**
	 * 查询适配条件
	 * @param map
	 * @param tripSyncLogParam tripSyncLogParam
	 * @return
	 */
	public Object getRegulation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		// Returns null for a missing bill, missing field mapping or missing billfield. It returns
		// an empty string when the lookup runs but nothing matches, so callers can tell the two
		// cases apart.
		DynamicObject bill = (DynamicObject) map.get("bill");
		String regulationId="";
		if (null == bill) {
			logger.info("getRegulation bill为空");
			return null;
		}

		DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
		if (null == fieldmapping) {
			logger.info("字段映射未配置。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。",
					"AbstractPushInvoke_01", "fi-er-business", new Object[0]));
			return null;
		}


		if (null == map.get("billfield")) {
			logger.info("字段映射 billfield 为空。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 billfield 为空。",
					"GtripPlugin_01", "fi-er-business", new Object[0]));
			return null;
		}


		DynamicObject dynamicObject = bill.getDynamicObject("applier");
		String number = dynamicObject.getString("number");
		HashMap<String, Object> params = new HashMap<>();
		params.put("userId", number);
		String name = bill.getDataEntityType().getName();
		// billfield must hold at least two comma-separated parts. For "FM01,3", "FM01" names the
		// field mapping and "3" is the scene type both sent and matched. A value without a comma
		// makes split[1] throw.
		String sceneTypeStr = map.get("billfield").toString();
		final String[] split = sceneTypeStr.split(",");
		final String fieldMappingNumber = split[0];
		final String sceneType = split[1];
		params.put("sceneType", sceneType);

		final Map<String, Object> mappingMap = GtripFieldMappingInvoke.getRegulation(fieldMappingNumber, params);
		// A "success" value that is not a Boolean would fail this cast; an absent key counts as
		// false.
		if (mappingMap.size() != 0 && (Boolean) mappingMap.getOrDefault("success", false)) {
			List<JSONObject> fieldMappingData = (List<JSONObject> ) mappingMap.getOrDefault("data", new ArrayList<>());
			for (JSONObject result : fieldMappingData) {
				// A false result or missing data on any entry ends the search with an empty id,
				// and later entries are not examined.
				if (!result.getBoolean("result")) {
					return regulationId;
				}
				final JSONArray resultData = result.getJSONArray("data");
				if (resultData == null) {
					return regulationId;
				}

				Iterator<Object> iterator = resultData.iterator();
				while (iterator.hasNext()) {
					JSONObject data=(JSONObject)iterator.next();

					// For daily vehicle bills both the scene and the approval type must match:
					// vehicletype "2" maps to approveType "1", and every other value, including
					// null, maps to "2". The first matching entry's regulationId is returned.
					if(ErEntityTypeUtils.isDailyVehicleBill(name)){ //日常用车根据场景+审批单类型判断
						String vehicletype = bill.getString("vehicletype");
						final String approveType;
						if ("2".equals(vehicletype)) {
							approveType="1";
						}else {
							approveType="2";
						}
						if(sceneType.equals(data.getString("sceneType"))&&approveType.equals(data.getString("approveType"))){
							return data.getString("regulationId");
						}
					}else { //默认根据场景判断
						if(sceneType.equals(data.getString("sceneType"))){
							return data.getString("regulationId");
						}
					}
				}
			}
		}else {
			logger.info("GtripPlugin getRegulation失败");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage("GtripPlugin getRegulation fail success=false");
		}

		return regulationId;
	}

	//拼接审批单号，必填字段映射
	public String getCheckingbillnum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

		String billno="";
		if(null ==  map.get("dynamicObject")) {
			return billno;
		}

		DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");

		// Only a key present with a null value reaches this branch, because an absent key yields
		// the "" default.
		if (null ==map.getOrDefault("jsonvalue","")) {
			logger.info("GtripPlugin getCheckingbillnum jsonvalue is null");
			return billno;
		}
		Object time = map.getOrDefault("jsonvalue", "");
		//审批单号拼接规则：年月+操作类型+公司
		Calendar cal = Calendar.getInstance();
		// A blank time leaves the calendar at the current moment, so the number then uses the
		// current year and month.
		if (null != time && !time.toString().trim().isEmpty()) {
			cal.setTime(TripCommonUtil.convertToDate(time.toString()));
		}
		//这里的月份要加1，否则和系统月份不一致
		time=cal.get(Calendar.YEAR)+""+(cal.get(Calendar.MONTH)+1);//年+月

		// The configuration defaults to 1 when unset. Value 1 takes the cost-bearing company from
		// settlemain; any other value takes the applier company from company.
		Integer gtrip_bill_collection = TripSyncConfigUtil.getIntValue(TripSyncConfigUtil.Gtrip_bill_collection, 1);
		String company="";
		if (dynamicObject.containsProperty("operationtype") && null != dynamicObject.getString("operationtype")) {
			//1：取承担公司，否则取申请人的公司
			if (1 == gtrip_bill_collection) {
				if (dynamicObject.containsProperty("settlemain") && null != dynamicObject.getString("settlemain")) {
					company = dynamicObject.getString("settlemain");
				}else {
					tripSyncLogParam.setStatus("B");
					String msg = ResManager.loadKDString("字段映射，费用承担公司为空或者未提前获取，请检查字段映射【费用承担公司】，并保证在【账单编码】前面执行。",
							"CheckingPlugin_11", "fi-er-business", new Object[0]);
					tripSyncLogParam.setMessage(msg);
					return billno;
				}
			}else {
				if (dynamicObject.containsProperty("company") && null !=dynamicObject.getString("company")){
					company = dynamicObject.getString("company");
				}else {
					tripSyncLogParam.setStatus("B");
					String msg = ResManager.loadKDString("字段映射，申请人公司为空或者未提前获取，请检查字段映射【申请人公司】，并保证在【账单编码】前面执行。",
							"CheckingPlugin_12", "fi-er-business", new Object[0]);
					tripSyncLogParam.setMessage(msg);
					return billno;
				}
			}
			//年+月+操作类型+公司
			billno=time+ "-" + dynamicObject.getString("operationtype") + "-" +company;
		}else {
			tripSyncLogParam.setStatus("B");
			String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，并保证在【账单编码】前面执行。",
					"CheckingPlugin_10", "fi-er-business", new Object[0]);
			tripSyncLogParam.setMessage(msg);
			return billno;
		}

		return billno;
	}

	/**
	 * 获取高德的token
	 * @param map
	 * @param tripSyncLogParam
	 * @return
	 */
	public String getToken(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		// Runs the integration scheme "er_biz_info" for the GAODE supplier with no extra
		// parameters. A usable reply is a non-empty list whose first map has success true and a
		// non-empty data list.
		Object list = TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_biz_info", null, null, new HashMap<>());

		if (null == list || !(list instanceof List) || ((List) list).isEmpty()) {
			logger.info("商旅集成,方案返回数据异常");
			// The leading number 1 to 4 tells which check failed: 1 no or an empty list, 2 first
			// entry not successful, 3 data missing or empty, 4 no token.
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s" + "高德获取token异常：%2$s",
					"GtripPlugin_03", "fi-er-business", new Object[0]),
					Integer.valueOf(1), null ==list?"":JSON.toJSONString(list)) );
			tripSyncLogParam.setStatus("B");
			return null;
		}
		List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
		// Only the first entry is read.
		Map<String, Object> result = ls.get(0);
		if (null != result && (boolean) result.getOrDefault("success", false)) {
			Object success = result.get("success");
			Object dataob = result.get("data");
			// Fails with code 3 when data is missing, is not a List, or serialises to an empty
			// JSON array.
			if (null == success || !(success instanceof Boolean)	|| (null == dataob || !(dataob instanceof List) || JSON.parseArray(JSON.toJSONString(dataob)).isEmpty())) {
				tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s" + "高德获取token异常：%2$s",
						"GtripPlugin_03", "fi-er-business", new Object[0]),
						Integer.valueOf(3), null ==list?"":JSON.toJSONString(list)) );
				tripSyncLogParam.setStatus("B");
				return null;
			}
			// The data list is round-tripped through JSON text so its entries can be read as
			// JSONObject whatever map type they started as. Only the first entry is used.
			JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
			JSONObject json = jsona.getJSONObject(0);
			// The token is read from data[0].data.token. Code 4 also stores that first entry as
			// the response data for the log.
			if (null == json.get("data") || !(json.get("data") instanceof JSONObject) || null== json.getJSONObject("data").getString("token")) {
				tripSyncLogParam.setStatus("B");
				tripSyncLogParam.setResponsedata(json);
				tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s" + "高德获取token异常：%2$s",
						"GtripPlugin_03", "fi-er-business", new Object[0]),
						Integer.valueOf(4), null ==list?"":JSON.toJSONString(list)) );
				return null;
			}
				return json.getJSONObject("data").getString("token");
		}else {
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s" + "高德获取token异常：%2$s",
					"GtripPlugin_03", "fi-er-business", new Object[0]),
					Integer.valueOf(2), null ==list?"":JSON.toJSONString(list)) );
			tripSyncLogParam.setStatus("B");
			return null;
		}

	}
}
