// Stand-in for the platform API, written from the project's calls.
package kd.bos.form;

public enum ShowType {
    Floating
}
