package kd.fi.er.business.trip.v2.server.gtrip;

/**
 * 部门同步（bos_org_structure 推送至高德）
 */
public class GtripOrgCreateInvoke extends GtripCommonInvoke {
}
