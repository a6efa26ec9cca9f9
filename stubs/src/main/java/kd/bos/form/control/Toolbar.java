// Stand-in for the host platform: a toolbar; its items invoke operations.
package kd.bos.form.control;

public class Toolbar extends Control {
}
