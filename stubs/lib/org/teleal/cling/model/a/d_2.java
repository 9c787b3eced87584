package org.teleal.cling.model.a;

/**
 * Stand-in for the UPnP library's action invocation (the library is not served by any registry):
 * the action's name and the arguments it was sent with.
 */
public class d_2 {
    private final String action;
    private final java.util.Map<String, String> input;

    public d_2(String action, java.util.Map<String, String> input) {
        this.action = action;
        this.input = input;
    }

    public String a() {
        return action;
    }

    public java.util.Map<String, String> b() {
        return input;
    }
}
