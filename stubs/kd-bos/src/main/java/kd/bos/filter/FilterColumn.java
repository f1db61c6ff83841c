// Stand-in for the platform API, written from the project's calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterColumn {

    private String fieldName;
    private List comboItems = new ArrayList();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List getComboItems() {
        return comboItems;
    }

    public void setComboItems(List comboItems) {
        this.comboItems = comboItems;
    }
}
