// Stand-in for the platform API, written from the project's calls.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
}
