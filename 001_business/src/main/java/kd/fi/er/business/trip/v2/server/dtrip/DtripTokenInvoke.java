/*
 * Fetches the DiDi access token and shares it through the distributed cache. Execute first checks
 * that the field mapping exists and has entries and a service provider; otherwise it logs status B
 * and returns an empty list. It then looks up a cache key built from the provider's appkey. Only
 * on a miss does it call the signed push chain, and it returns either the fresh answer or the
 * cached list.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 同步滴滴商旅token
 */
public class DtripTokenInvoke extends DtripPushCommonInvoke {
	/**
	 * Prefix that, joined with the provider's appkey, forms the cache key, so one token is shared
	 * by every mapping using that appkey.
	 */
	private static final String DIDI_TOKEN_KEY= "DIDI_TOKEN_KEY_";
    @Override
    public Object execute(Map<String, Object> params) {
    	//校验参数 - 专用于验证令牌，不适用其他基础
    	DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // These calls come first so that the log entry used by every early return below already
        // exists.
        setParams(params);
        initSyncLogParamList();
        initSyncLogParam();
        // Each failed check sets status B and a message, queues the entry, flushes it via
        // handleErrorLog, and returns an empty list.
        if(null == fieldmapping){
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。","AbstractPullInvoke_07",  "fi-er-business", new Object[] {}));
            tripSyncLogParamList.add(tripSyncLogParam);
            handleErrorLog();
            return new ArrayList<>();
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。","AbstractPullInvoke_11", "fi-er-business", new Object[] { number }));
            tripSyncLogParam.setStatus("B");
            tripSyncLogParamList.add(tripSyncLogParam);
            handleErrorLog();
            return new ArrayList<>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");

        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。","AbstractPullInvoke_12", "fi-er-business", new Object[] { number }));
            tripSyncLogParam.setStatus("B");
            tripSyncLogParamList.add(tripSyncLogParam);
            handleErrorLog();
            return new ArrayList<>();
        }
        //判断缓存是否已超时
        server = BusinessDataServiceHelper.loadSingleFromCache( server.getLong("id"), "er_biz_info" );
        
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // The provider is reloaded from er_biz_info by id, and its appkey picks the cache slot.
        String key = DIDI_TOKEN_KEY+server.getString("appkey");
        if( null == cache.get(key) ){
        	Object result = super.execute(params);
        	// Only an answer that holds an access_token is cached, with an expiry of 1600. Any other
        	// answer, a null one too, falls through and reads the cache, which may still be empty.
        	List<?> answers = (List<?>) result;
        	// The first answer is serialized and reparsed, so its access_token field can be
        	// checked whatever the element type.
        	if( !answers.isEmpty() && null != answers.get(0) && JSON.parseObject(JSON.toJSONString(answers.get(0))).containsKey("access_token") ){
        		cache.put(key, JSON.toJSONString( result  ), 1600);
        		return result;
        	}
        }
        // On a hit or a failed fetch, the list is rebuilt from the cached JSON string.
        String s = (String)cache.get(key);
    	return JSON.parseObject(s,ArrayList.class);
    }
    
}
