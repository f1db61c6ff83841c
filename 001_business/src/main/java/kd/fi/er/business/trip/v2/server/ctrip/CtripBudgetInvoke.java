/*
 * Execute hands its params unchanged to PushInvoke.execute, so all of its behaviour comes from
 * that parent class.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * 同步预算
 */
public class CtripBudgetInvoke extends PushInvoke {
	private static Log log = LogFactory.getLog(CtripBudgetInvoke.class);
	
	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}
}
