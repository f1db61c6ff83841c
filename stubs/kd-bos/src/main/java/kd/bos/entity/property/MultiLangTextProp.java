// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity.property;

public class MultiLangTextProp extends TextProp {

    public MultiLangTextProp(String name) {
        super(name);
    }
}
