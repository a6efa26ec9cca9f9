// Stand-in for the host platform's SDK: the marker of a module class.
package kd.sdk.module;

public interface Module {
}
