package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Bill plug-in of the special reimbursement bill; the mobile bill's plug-in builds on it.
 */
public class SpecialReimbursebill extends AbstractBillPlugIn {
}
