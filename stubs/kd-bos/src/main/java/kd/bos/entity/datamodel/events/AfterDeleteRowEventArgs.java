// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
