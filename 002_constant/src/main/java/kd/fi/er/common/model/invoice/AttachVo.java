/*
 * Plain data holder for one attachment: each field starts null and is read and written only
 * through its getter and setter, with no checks or conversion.
 */
package kd.fi.er.common.model.invoice;

import java.util.Date;

/**
 * One attachment of a bill as the invoice cloud returns it.
 */
public class AttachVo {

    /**
     * No field is required, so callers must handle null for any value the source did not fill.
     */
    private String attachNo;
    private String attachName;
    private String originalName;
    private String attachType;
    private String attachUrl;
    /**
     * The setter keeps the given Date object itself, so later changes to that object show through
     * this field.
     */
    private Date gatherTime;
    private String remark;

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public Date getGatherTime() {
        return gatherTime;
    }

    public void setGatherTime(Date gatherTime) {
        this.gatherTime = gatherTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
