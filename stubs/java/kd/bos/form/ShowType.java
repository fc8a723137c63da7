package kd.bos.form;

// Stand-in for the platform's ways of showing a form.
public enum ShowType {
    MainNewTabPage
}
