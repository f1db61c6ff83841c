/*
 * Passes its params unchanged to DtripPushCommonInvoke.execute, keeping that class's signed
 * batpush.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

/**
 * 同步用户
 */
public class DtripUserInvoke  extends DtripPushCommonInvoke {
	
	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}
}
