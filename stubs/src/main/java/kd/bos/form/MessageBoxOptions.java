// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
