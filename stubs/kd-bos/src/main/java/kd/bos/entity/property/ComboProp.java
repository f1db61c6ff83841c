// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity.property;

public class ComboProp extends TextProp {

    public ComboProp(String name) {
        super(name);
    }
}
