package org.teleal.cling.model.a;

/**
 * Stand-in for the UPnP library's action invocation (the library is not served by any registry):
 * the action's name and the arguments it was sent with.
 */
public class ActionInvocation {
    private final String action;
    private final java.util.Map<String, String> input;

    public ActionInvocation(String action, java.util.Map<String, String> input) {
        this.action = action;
        this.input = input;
    }

    public String getAction() {
        return action;
    }

    public java.util.Map<String, String> getInput() {
        return input;
    }
}
