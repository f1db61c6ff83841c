// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity.entity;

/** Value of a multilingual field; the stand-in's objects hold such values as plain text. */
public class OrmLocaleValue extends LocaleString {
}
