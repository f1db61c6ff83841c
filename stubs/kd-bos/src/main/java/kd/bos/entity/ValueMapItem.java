// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private String value;

    private LocaleString name;

    private boolean itemVisible = true;

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
