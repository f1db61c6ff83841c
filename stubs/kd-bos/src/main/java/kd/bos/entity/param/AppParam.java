// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity.param;

public class AppParam {

    private String appId;

    private String viewType;

    private Long orgId;

    private Long actBookId;

    private Long acctingBookId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }

    public void setAcctingBookId(Long acctingBookId) {
        this.acctingBookId = acctingBookId;
    }
}
