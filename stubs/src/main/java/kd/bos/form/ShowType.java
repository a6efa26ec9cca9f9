// Stand-in for the host platform: how a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, NewTabPage, MainNewTabPage, InContainer, Floating, InCurrentForm
}
