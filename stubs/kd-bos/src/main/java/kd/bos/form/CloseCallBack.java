// Stand-in for the platform API, written from the project's calls.
package kd.bos.form;

/** Which plug-in is told, under which action id, when a shown form closes. */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
