// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity.entity;

/** Value of a multilingual field as held by an object. */
public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
