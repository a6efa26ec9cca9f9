// Stand-in for the host platform: the mark of a web API plug-in class.
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
